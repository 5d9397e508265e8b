/*
 * Shows a paged list of top items for a chosen period ("realtime", "24h", "7d" or "forever") held
 * in strSince. onCreate binds the period and follow buttons, then resolves strSince from the
 * launching intent or the saved "since" preference. Only after that does it start the promo, stars
 * and items loads, because getRequest, the tracker path and updateMessagebar all read strSince. A
 * period button click resets the list to page 1, stores the new period and reloads. The follow
 * buttons under the 24h and 7d periods toggle a boolean preference and a matching daily or weekly
 * alarm, and restyle the button to show the new state.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

public class TopListActivity extends RenroraListActivity {
	protected static final int CODE = 1;
	public static final String TAG = "TopListActivity";
	protected LinearLayout llTopTab;
	protected Button btnRealtime, btn24h, btn7d, btnFollowTop24h, btnFollowTop7d, btnForever;
	protected Button clickedButton;
	protected String strSince;
	protected User following;
	protected String currentVote = "1";


	/**
	 * Sets the layout, list id and back-button flag in the constructor so they already hold these
	 * values when the base class's onCreate runs.
	 */
	public TopListActivity(){
		iMainLayout = R.layout.top_tab;
		mIntItemsList = R.id.lvTopItems;
		blDetectBackButton = true;
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		llTopTab = (LinearLayout) findViewById(R.id.llTopTab);
		btnRealtime = (Button) findViewById(R.id.btnRealtime);
		btn24h = (Button) findViewById(R.id.btn24h);
		btn7d = (Button) findViewById(R.id.btn7d);
		btnForever = (Button) findViewById(R.id.btnForever);
		btnFollowTop24h = (Button) vMessageBar.findViewById(R.id.btnMessageBarFollowTop24h);
		btnFollowTop7d = (Button) vMessageBar.findViewById(R.id.btnMessageBarFollowTop7d);

		// Must follow the findViewById calls above, because setSelected touches the period
		// buttons, and must come before the loads below, which read strSince.
		setCurrentSelectedSince();

		new RenroraActivity.BackgroundTaskWork().execute(BackgroundTaskWork.WORK_CHECK_CACHE_DIR);
		debug("taskPromosIndex();");
		taskPromosIndex();
		debug("taskStarsIndex();");
		taskStarsIndex();
		debug("taskItemsIndex();");
		taskItemsIndex();
		
		if (isMashup && RenroraTabActivity.startCount == 1) {
			dialogServices();
		}

		// The defaults here must match those in the click handlers: 24h follow defaults to off and
		// 7d follow defaults to on. With no stored value, the 7d button therefore shows as
		// subscribed.
		boolean isFollowTop24h;
		isFollowTop24h = ActivityHelper.getBooleanPreference(this, "settings", "follow_top_24h", false);
		checkFollowTop24h(isFollowTop24h);
		
		boolean isFollowTop7d;
		isFollowTop7d = ActivityHelper.getBooleanPreference(this, "settings", "follow_top_7d", true);
		checkFollowTop7d(isFollowTop7d);
		
		updateMessagebar();

	}
	
	@Override
	public void setLayoutAd() {
		vgAd = llTopTab;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		displayStars();

		Log.i(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onStop");

		// Exceptions from destroying the ad view are caught so the rest of teardown is not
		// interrupted.
		try {
			if (swelenAdView != null) {
				swelenAdView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Http getRequest(){
		Bundle params = new Bundle();
		addLocale(params);
		params.putString("since", strSince);
		params.putString("page", String.valueOf(currentPageItems));
		Log.d(TAG, "this.getString(R.string.per_page) = " + this.getString(R.string.per_page));
		params.putString("per_page", this.getString(R.string.per_page));

		Http http = new Http("GET", "http://" + renrora.getCurrentService().getHost() + "/api/items.xml", params, null);
		return http;
	}

	public void updateMessagebar() {
		// Both follow buttons are hidden first, so at most the one matching the period is shown. A
		// strSince outside the four known values leaves both hidden and the text unchanged.
		btnFollowTop24h.setVisibility(View.GONE);
		btnFollowTop7d.setVisibility(View.GONE);
		if (strSince.equals("realtime")) {
			tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_lasts_contributions)));
		} else if (strSince.equals("24h")) {
			btnFollowTop24h.setVisibility(View.VISIBLE);
			tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_top_24h)));
		} else if (strSince.equals("7d")) {
			btnFollowTop7d.setVisibility(View.VISIBLE);
			tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_top_7d)));
		} else if (strSince.equals("forever")) {
			tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_top_forever)));
		}
	}

	@Override
	public void addRenroraStarsIfDesired() {
		itemsListView.addHeaderView(vRenroraStars);
	}

	@Override
	public void addPromoBarIfDesired() {
		itemsListView.addHeaderView(vPromoBar);
	}

	/**
	 * Delegates to the base class and returns its result unchanged.
	 */
	@Override
	public Pub postExecuteTaskPub(String response){
		Pub pub = super.postExecuteTaskPub(response);

		return pub;
	}

	@Override
	public void refresh() {
		// The base refresh is followed by a reload of the stars header.
		super.refresh();
		taskStarsIndex();
	}

	@Override
	protected void taskItemsIndex() {
		super.taskItemsIndex();
		Log.d(TAG, "tracker trackPageView");
		if (RenroraTabActivity.tracker != null) {
			String strActivity = "/"+appVersion+"/"+appName+"/";
			if (ActivityHelper.isMashup(this) && renrora != null) {
				Service currentService = renrora.getCurrentService();
				if (currentService.getCode() != null) {
					strActivity += currentService.getCode() + "/";
				}
			}
			strActivity += "top/" + strSince +"/"+currentPageItems;
			RenroraTabActivity.tracker.trackPageView(strActivity);
			RenroraTabActivity.tracker.trackPageView(ActivityHelper.getAppNameAndVersion(this)+"/tops");
		}

	}
	@Override
	public void postExecuteItemsIndex(RenroraResponse response){
		super.postExecuteItemsIndex(response);
		displayAd();
	}
	@Override
	public void updateRenroraTabItems() {
		// Publishes this activity's items list to a static field on the tab activity, so both
		// refer to the same list object.
		RenroraTabActivity.topItems = items;
	}

	/**
	 * Sets strSince. An intent with a period subtab but no tab takes priority; otherwise the saved
	 * "since" preference is used; if that is null or empty, "forever" is used. A "dm" or "notice"
	 * subtab also opens the matching screen on top of this one.
	 */
	public void setCurrentSelectedSince() {
		debug("setCurrentSelectedSince");
		Intent intent = getIntent();
		String currentTab = null;
		// The subtab starts as "" but extras.getString can replace it with null, which is why
		// every later use checks it for null first.
		String currentSubTab = "";
		String userId = null;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				currentTab = extras.getString("tab");
				currentSubTab = extras.getString("subtab");
				userId = extras.getString("user_id");
			}
		}

		// The saved preference is read first so that a period subtab in the intent can override
		// it.
		strSince = ActivityHelper.getPreference(this, "settings", "since");

		// For example, a subtab "24h" with no "tab" extra gives "24h". The same subtab alongside a
		// "tab" extra is ignored, and the stored preference is used instead.
		if (currentTab == null && currentSubTab != null && currentSubTab.matches("realtime|24h|7d|forever")) {
			strSince = currentSubTab;
		} else if (strSince == null || strSince.equals("")) {
			strSince = "forever";
		}
		// "realtime" marks the realtime button. Any other value not listed falls back to marking
		// the 7d button.
		if (strSince.equals("realtime") == false) {
			if (strSince.equals("24h"))
				setSelected(btn24h);
			else if (strSince.equals("7d"))
				setSelected(btn7d);
			else if (strSince.equals("forever"))
				setSelected(btnForever);
			else
				setSelected(btn7d);
		} else {
			setSelected(btnRealtime);
		}

		// The direct-message screen opens only when a user_id extra is also present. It and the
		// notices screen both open on top of this activity after the period has been set.
		if (currentSubTab != null && currentSubTab.equals("dm") && userId != null) {
			debug("startSubtab " + currentSubTab);
			debug("user_id " + userId);
			intent = new Intent(this, DmsActivity.class);
			intent.putExtra("user_id", userId);
			startActivity(intent);
		}
		
		if (currentSubTab != null && currentSubTab.equals("notice")) {
			debug("startSubtab " + currentSubTab);
			intent = new Intent(this, NoticesIndexListActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Only one of the four period buttons can be selected at a time. The view passed in is
	 * selected last, so it stays selected even when it is not one of the four.
	 */
	public void setSelected(View v) {
		btnRealtime.setSelected(false);
		btn24h.setSelected(false);
		btn7d.setSelected(false);
		btnForever.setSelected(false);
		v.setSelected(true);
	}

	public void onBtnFollowTop24h(View v) {
		// Reads the current state with the same default (false) used in onCreate, then stores the
		// opposite, adds or removes the daily alarm, and restyles the button.
		boolean isFollowTop24h;
		isFollowTop24h = ActivityHelper.getBooleanPreference(this, "settings", "follow_top_24h", false);
		if (isFollowTop24h) {
			ActivityHelper.addBooleanPreference(this, "settings", "follow_top_24h", false);
			isFollowTop24h = false;
			ActivityHelper.removeDailyAlarm(getBaseContext());
			Toast.makeText(this, getResources().getString(R.string.unfollow_top24), Toast.LENGTH_LONG).show();
		} else {
			ActivityHelper.addBooleanPreference(this, "settings", "follow_top_24h", true);
			isFollowTop24h = true;
			ActivityHelper.setDailyAlarm(getBaseContext());
			Toast.makeText(this, getResources().getString(R.string.follow_top24), Toast.LENGTH_LONG).show();
		}
		checkFollowTop24h(isFollowTop24h);
	}

	public void onBtnFollowTop7d(View v) {
		boolean isFollowTop7d;
		// Same toggle as the 24h handler, but with a default of true and the weekly alarm.
		isFollowTop7d = ActivityHelper.getBooleanPreference(this, "settings", "follow_top_7d", true);
		if (isFollowTop7d) {
			ActivityHelper.addBooleanPreference(this, "settings", "follow_top_7d", false);
			isFollowTop7d = false;
			ActivityHelper.removeWeeklyAlarm(getBaseContext());
			Toast.makeText(this, getResources().getString(R.string.unfollow_top7), Toast.LENGTH_LONG).show();
		} else {
			ActivityHelper.addBooleanPreference(this, "settings", "follow_top_7d", true);
			isFollowTop7d = true;
			ActivityHelper.setWeeklyAlarm(getBaseContext());
			Toast.makeText(this, getResources().getString(R.string.follow_top7), Toast.LENGTH_LONG).show();
		}
		checkFollowTop7d(isFollowTop7d);
	}

	public void checkFollowTop24h(boolean isFollowing) {

		// Converts 10 dp and 2 dp to pixels for the current screen density.
		int padding10 = ActivityHelper.getDp2Pixels(getApplicationContext(), 10);
		int padding2 = ActivityHelper.getDp2Pixels(getApplicationContext(), 2);

		if (isFollowing == true) {
			btnFollowTop24h.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_44));
			btnFollowTop24h.setTextColor(getResources().getColor(R.color.white));
			btnFollowTop24h.setShadowLayer(1, 0, 1, getResources().getColor(R.color.black));
			btnFollowTop24h.setText(getResources().getString(R.string.subscribed));
			// Padding is set again after the background is swapped, because setting a background
			// drawable can replace the view's padding.
			btnFollowTop24h.setPadding(padding10, padding2, padding10, padding2);
		} else {
			btnFollowTop24h.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_titlebar_submenu));
			btnFollowTop24h.setTextColor(getResources().getColor(R.color.black));
			btnFollowTop24h.setShadowLayer(0, 0, 0, R.color.white);
			btnFollowTop24h.setText(getResources().getString(R.string.subscribe));
			btnFollowTop24h.setPadding(padding10, padding2, padding10, padding2);
		}
	}

	public void checkFollowTop7d(boolean isFollowing) {

		int padding10 = ActivityHelper.getDp2Pixels(getApplicationContext(), 10);
		int padding2 = ActivityHelper.getDp2Pixels(getApplicationContext(), 2);

		// The followed state uses a green background with white text and a dark shadow. The
		// unfollowed state uses the submenu background with black text.
		if (isFollowing == true) {
			btnFollowTop7d.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_44));
			btnFollowTop7d.setTextColor(getResources().getColor(R.color.white));
			btnFollowTop7d.setShadowLayer(1, 0, 1, getResources().getColor(R.color.black));
			btnFollowTop7d.setText(getResources().getString(R.string.subscribed));
			btnFollowTop7d.setPadding(padding10, padding2, padding10, padding2);
		} else {
			btnFollowTop7d.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_titlebar_submenu));
			btnFollowTop7d.setTextColor(getResources().getColor(R.color.black));
			btnFollowTop7d.setShadowLayer(0, 0, 0, R.color.white);
			btnFollowTop7d.setText(getResources().getString(R.string.subscribe));
			btnFollowTop7d.setPadding(padding10, padding2, padding10, padding2);
		}
	}

	@Override
	public void onBtnServicesClicked(View v) {
		Log.i(TAG, "onBtnServicesClicked");
		dialogServices();
	}

	public void btnSinceClick(View v) {
		// Clears the items and notifies the adapter before reloading, so rows from the old period
		// disappear at once. The page counter restarts at 1.
		setSelected(v);
		items.clear();
		itemAdapter.notifyDataSetChanged();

		currentPageItems = 1;

		// If the view's id matches none of the four buttons, strSince keeps its previous value.
		int id = v.getId();
		if (id == R.id.btnRealtime) {
			strSince = "realtime";
		} else if (id == R.id.btn24h) {
			strSince = "24h";
		} else if (id == R.id.btn7d) {
			strSince = "7d";
		} else if (id == R.id.btnForever) {
			strSince = "forever";
		}

		// Stores the period so that setCurrentSelectedSince picks it up the next time the activity
		// is created. The message bar is updated only after strSince is set.
		ActivityHelper.addPreference(this, "settings", "since", strSince);
		updateMessagebar();
		taskItemsIndex();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a result for request CODE that comes back with RESULT_OK triggers refresh. Every
		// other request or result is ignored.
		switch (requestCode) {
		case CODE:

			switch (resultCode) {
			case RESULT_OK :
				refresh();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

}
