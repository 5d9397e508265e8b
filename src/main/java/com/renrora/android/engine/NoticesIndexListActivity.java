/*
 * Shows the user's notices from the RenroraSession singleton and closes itself when there are
 * none. The inherited notices list is the session's own mNotices list, so notifying the adapter
 * shows whatever the session currently holds. onCreate sets up the message bar, starts a load and
 * wires the refresh button. It also installs a loading view for the empty list, exits early if
 * nothing is loading and nothing is stored, and records the check time in the session. A broadcast
 * receiver for RenroraSession.UPDATE_LIST is registered in onResume and unregistered in onPause
 * and onDestroy. While registered, it refreshes the list when new notices are reported and closes
 * the screen when none are.
 */
package com.renrora.android.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.numerikart.common.CommonActivityHelper;
import com.numerikart.common.CommonHelper;
import com.renrora.android.utils.RenroraSession;
import com.renrora.api.RenroraResponse;

public class NoticesIndexListActivity extends RenroraListActivity {

	protected String host = "";
	protected String resource = "";
	protected String message = "";
	public static final String TAG = "NoticesIndexListActivity";

	protected Bundle params;

	public NoticesIndexListActivity(){
		iMainLayout = R.layout.notices_index;
		mIntNoticesList = R.id.lvNoticesIndex;
		// Shares the session's list object, not a copy, so later session loads appear here after
		// notifyDataSetChanged.
		notices = RenroraSession.getInstance().mNotices;
	}

	@Override
	public void addRefreshIfDesired() {
		// Refresh view goes above the rows and the load-more view below them.
		lvNotices.addHeaderView(vRefresh);
		lvNotices.addFooterView(vLoadMoreItems);
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// refresh  all notices messagebar 

		String s = getResources().getString(R.string.mb_notifications);

		vMessageBar.setVisibility(View.VISIBLE);
		tvMessageBar.setText(Html.fromHtml(s));

		RenroraSession.getInstance().loadNotices();		
		// refresh button
		Button btnRefresh = (Button)vRefresh.findViewById(R.id.btnMBRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				// The forced reload is requested and the adapter is notified at once, so the list
				// redraws from the shared list as it stands. Later changes appear when an
				// UPDATE_LIST broadcast with a positive count arrives.
				RenroraSession.getInstance().loadNotices(true);

				if (noticeAdapter != null) {
					noticeAdapter.notifyDataSetChanged();
				}
			}
		});

		// loading
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		// The loading layout is added next to the list and set as its empty view, so it shows
		// until the list has rows.
		View emptyView = li.inflate(R.layout.loading, null, false);
		((ViewGroup) lvNotices.getParent()).addView(emptyView);
		lvNotices.setEmptyView(emptyView);

		// end notices
		if (RenroraSession.getInstance().mBlNoticesLoading == false && RenroraSession.getInstance().mNotices.size() == 0)
			processZeroNotices();

		titlebarSetAndDisplayNoticesCpt(0);

		// change session notices_last_checked_at to now

		try {
			// Stores the current time as notices_last_checked_at and persists it; any failure is
			// only printed, so onCreate still completes.
			CommonActivityHelper.setSessionParam(this, "notices_last_checked_at", String.valueOf(CommonHelper.time()));
			CommonActivityHelper.storeSession(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		debug("NoticeIndexListActivity.onResume");
		// Registered only while resumed, so broadcasts sent while the screen is paused are not
		// handled.
		registerReceiver(mHandleDataUpdatedReceiver,
				new IntentFilter(RenroraSession.UPDATE_LIST));	}

	@Override
	public void onPause() {
		super.onPause();
		// Called from both onPause and onDestroy. The second call finds the receiver already
		// unregistered, and the IllegalArgumentException Android throws is caught and logged in
		// the helper.
		unregisterReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	public void onBtnServicesClicked(View view) {
		finish();
	}

	public void onBtnLoadMoreClicked(View v) {
		// The page counter advances before the request, so the next page is fetched.
		currentPageNotices++;
		taskNoticesIndex();
	}

	public void unregisterReceiver(){
		if (mHandleDataUpdatedReceiver != null) {
			try {
				unregisterReceiver(mHandleDataUpdatedReceiver);
			} catch (IllegalArgumentException e) {
				debug(e.getMessage());
			}
		}
	}

	// receives list update broadcasts
	protected final BroadcastReceiver mHandleDataUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			debug("NoticesIndexListactivity.mHandleDataUpdatedReceiver.onReceive");

			// Broadcasts without extras or without updated_type are ignored.
			Bundle extras = intent.getExtras();
			debug("" + (extras == null));
			if (extras != null) {
				// updated type in service
				String updatedType = extras.getString("updated_type");
				// getInt returns 0 when the extra is missing, so a notices broadcast with no count
				// is handled as zero new notices and closes the screen.
				int updatedTypeCpt= extras.getInt("updated_type_cpt");

				if (updatedType != null) {
					// MP messages updated
					if (updatedType.equals("dms")) {

						debug("onReceive.dms");
					}
					// Notices 
					else {
						debug("onReceive.notices "+ updatedTypeCpt);
						// if new notices has been retrieved we refresh all notices, else we process zero notices
						if (updatedTypeCpt > 0) {

							if (noticeAdapter != null) {

								noticeAdapter.notifyDataSetChanged();
							}
						}
						else {
							// nothing, no new notice
							processZeroNotices();

						}
					}

				}
			}
		}	
	};

	/**
	 * Shows a short no-notifications toast and finishes, so the screen never stays open on an
	 * empty list.
	 */
	public void processZeroNotices() {
		Toast.makeText(this, getResources().getString(R.string.no_notifications), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void postExecuteNoticesIndex(RenroraResponse response) {
		super.postExecuteNoticesIndex(response);

		Log.d("NoticesIndexListActivity", "postExecuteNoticesIndex");

		// The page view, built as "/" + appVersion + "/" + appName + "/me/notices/", is tracked
		// only when the tab activity's tracker exists.
		if (RenroraTabActivity.tracker != null)
			RenroraTabActivity.tracker.trackPageView("/"+ appVersion+"/"+appName+"/me/notices/");
	}



}
