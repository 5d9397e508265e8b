package com.renrora.android.engine;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.renrora.api.Http;

/**
 * Second tab: the items of the users that the current user follows, newest first, page by page.
 */
public class FriendsListActivity extends RenroraListActivity {
	public static final String TAG = "FriendsListActivity";
	public Button btnFriends;
	/** The login the list was loaded for: a change of session reloads it. */
	protected String loadedLogin;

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

	@Override
	public void onResume() {
		super.onResume();
		// the main menu's "friends" entry (onBtnFriendsClicked) asks for this subtab
		if (RenroraTabActivity.selectSubtab == R.id.btnFriends || !renrora.getLogin().equals(loadedLogin)) {
			// Reset so that request is handled once.
			RenroraTabActivity.selectSubtab = -1;
			onSubTabClicked(btnFriends);
		}
	}

	public void onSubTabClicked(View v) {
		v.setSelected(true);
		// Recorded before the load, so a resume during it doesn't start it again.
		loadedLogin = renrora.getLogin();
		refresh();
	}

	@Override
	protected void taskItemsIndex() {
		// Without a session no request goes out and the message bar says so.
		if (renrora.isSessionValid()) {
			tvMessageBar.setText(Html.fromHtml(getString(R.string.live_mb_friends)));
			super.taskItemsIndex();
		} else {
			tvMessageBar.setText(getString(R.string.live_mb_not_logged));
		}
	}

	@Override
	public Http getRequest() {
		Bundle params = new Bundle();
		addLocale(params);
		params.putString("filter", "friends");
		params.putString("page", String.valueOf(currentPageItems));
		params.putString("per_page", getString(R.string.per_page));
		return new Http("GET", "http://" + renrora.getCurrentService().getHost() + "/api/items.xml", params, renrora.getCurrentUser().getAuth());
	}

	@Override
	public void updateRenroraTabItems() {
		// The tab activity gets the same list object, not a copy.
		RenroraTabActivity.friendsItems = items;
	}
}
