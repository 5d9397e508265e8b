package com.renrora.android.engine;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.numerikart.common.CommonActivityHelper;
import com.numerikart.common.CommonHelper;

/**
 * The current user's conversations, one row per other user with the last message; a row opens
 * DmsActivity (DmAdapter out of chat mode). Opening it counts as reading the messages.
 */
public class DmsIndexListActivity extends RenroraListActivity {
	public static final String TAG = "DmsIndexListActivity";

	public DmsIndexListActivity() {
		iMainLayout = R.layout.dms_index;
		mIntDmsList = R.id.lvDmsIndex;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_dms)));

		// The unread counter shows 0 because opening this screen counts as reading.
		titlebarSetAndDisplayDmsCpt(0);
		try {
			// Stores the current time as the last check. A failure is only logged and the screen
			// still opens.
			CommonActivityHelper.setSessionParam(this, "dms_last_checked_at", String.valueOf(CommonHelper.time()));
			CommonActivityHelper.storeSession(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reloaded each time it shows, e.g. back from a conversation that was removed
	@Override
	public void onStart() {
		super.onStart();
		refresh();
	}

	@Override
	public void refresh() {
		// Old rows are cleared before the reload. The spinner shows only when taskDmsIndex started
		// a request.
		dms.clear();
		dmAdapter.notifyDataSetChanged();
		if (taskDmsIndex()) rlLoading.setVisibility(View.VISIBLE);
	}

	public void onBtnServicesClicked(View view) {
		finish();
	}
}
