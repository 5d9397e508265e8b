package com.renrora.android.engine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Second tab: the items of the users that the current user follows (the people issue finishes it).
 */
public class FriendsListActivity extends RenroraListActivity {
	public Button btnFriends;

	public FriendsListActivity() {
		iMainLayout = R.layout.friends_tab;
		mIntItemsList = R.id.lvFriendsItems;
		blDetectBackButton = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnFriends = (Button) findViewById(R.id.btnFriends);
	}

	public void onSubTabClicked(View v) {
		v.setSelected(true);
	}
}
