package com.renrora.android.engine;

/**
 * Invites or follows the phone's contacts, opened with "screen1" (the people issue finishes it).
 */
public class InviteActivity extends RenroraActivity {

	public InviteActivity() {
		iMainLayout = R.layout.invite;
	}
}
