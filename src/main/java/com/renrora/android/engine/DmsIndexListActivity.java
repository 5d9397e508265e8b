package com.renrora.android.engine;

/**
 * The current user's conversations, one row per other user (the messages issue finishes it).
 */
public class DmsIndexListActivity extends RenroraListActivity {

	public DmsIndexListActivity() {
		iMainLayout = R.layout.dms_index;
		mIntDmsList = R.id.lvDmsIndex;
	}
}
