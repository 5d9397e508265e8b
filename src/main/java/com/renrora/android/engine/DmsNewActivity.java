package com.renrora.android.engine;

/**
 * Writes a message to a user given by login (the messages issue finishes it).
 */
public class DmsNewActivity extends RenroraActivity {

	public DmsNewActivity() {
		iMainLayout = R.layout.dm_new;
	}
}
