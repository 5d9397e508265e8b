/*
 * Main tabbed screen of the app, which sets up shared state and then shows promotional prompts
 * based on how many times the app has been launched. onCreate reads and bumps a launch counter
 * kept in the "settings" preferences, starts analytics, builds the Renrora client and image
 * loader, and adds four tabs whose content activities are chosen by name. It then calls
 * dialogsPromo, which checks the counter against the static schedule arrays, opens an item screen
 * when the launch intent carries a URL, schedules alarms and requests an interstitial. Most state
 * lives in public static fields, so it is shared across instances and outlives any single
 * activity.
 */
package com.renrora.android.engine;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.swelen.ads.SwelenAdListener;
import com.swelen.ads.SwelenAdView;
import com.renrora.android.utils.InterstitialHandler;
import com.renrora.api.Auth;
import com.renrora.api.Renrora;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Star;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Also serves as the Swelen ad listener; its callbacks only set static flags, log, or close this
 * activity.
 */
public class RenroraTabActivity extends TabActivity implements SwelenAdListener {

    
	/**
	 * Each schedule array lists the launch counts (values of startCount after the increment in
	 * onCreate) at which a prompt appears, matched by include().
	 */
	public static int[] POPUP_4_DL_RENRORA = { 1, 3, 10, 19 };
	public static int[] NOTIF_4_DL_RENRORA = { 1, 2, 20};

	public static int[] POPUP_4_SIGNUP   = { 2, 6, 12 };
	public static int[] POPUP_4_RATING	  = { 4};
	public static int[] POPUP_4_WORD_OF_MOUTH = { 8, 25, 75, 125,175};
	public static int[] POPUP_4_INVITE_CONTACTS = { 5, 7,9,15,60,120,180,220,260};	


	public static final String FACEBOOK_APP_ID_PROD = "YOUR_FACEBOOK_APP_ID_PROD";
	public static final String FACEBOOK_APP_ID_DEV = "YOUR_FACEBOOK_APP_ID_DEV";
	public static TabHost tabs;
	/**
	 * Tab names double as simple class names in this package, and their order fixes the tab
	 * indices that onCreate and the signup dialog pass to setCurrentTab.
	 */
	private static final String TABS[] = {"TopListActivity", "FriendsListActivity", "ParametersActivity", "RenroraAppsActivity"};
	public static Renrora renrora;

	public static String TAG = "RenroraTabActivity";


	
	public static GoogleAnalyticsTracker tracker;
	public static final Item currentItem = null;
	public static ArrayList<Item> topItems;
	public static ArrayList<Item> myItems;
	public static ArrayList<Item> friendsItems;
	public static ArrayList<Item> searchItems;
	public static ArrayList<Item> userItems;
	public static ArrayList<Star> stars;
	
	public static Auth lastCurrentUserAuth;
	
	public static int startCount = 0;
	
	public static ImageLoader imageLoader = null;
	
	public static int selectSubtab = -1;

	public static boolean isOrangeMarket = false;
	/**
	 * Static guard so the item screen from a launch URL opens at most once while these statics
	 * live, even if onCreate runs again.
	 */
	public static boolean itemsShowLaunched = false;
	public static boolean isDevEnv = false;
	public static final String MAP_API_KEY = "YOUR_MAP_API_KEY";
	
	
	/** inter swelen */
	public static boolean swelenInterLoaded = false;
	public static SwelenAdView swelenInterView;

	public static int swelenInterDisplayedCount = 0;
	public static boolean swelenInterclicked = false;
	
	public static int cptItemShow = 0;


	/**
	 * Each new instance replaces the shared static lists with empty ones, discarding anything the
	 * previous instance held.
	 */
	public RenroraTabActivity() {
		topItems = new ArrayList<Item>();
		myItems = new ArrayList<Item>();
		friendsItems = new ArrayList<Item>();
		searchItems = new ArrayList<Item>();
		userItems = new ArrayList<Item>();
		stars = new ArrayList<Star>();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// From API 11 on, the thread policy is replaced with one that permits every operation, so
		// StrictMode does not flag or stop work done on this thread.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		}

		setContentView(R.layout.main);

		// Reads the stored launch count; any negative result is treated as 0, so the first launch
		// counts as 1 after the increment below.
		startCount = ActivityHelper.getIntPreference(this,
				"settings",
				"start_count");
		if (startCount < 0) startCount = 0;
		
		/** GA API setup */
		
		tracker = GoogleAnalyticsTracker.getInstance();

		isOrangeMarket = ActivityHelper.isOrangeMarket(this);
		isDevEnv = getString(R.string.test_mode).equals("true");
		// In test mode the count is forced to 3 before the increment, so every launch runs as
		// launch 4; tracing dialogsPromo, only POPUP_4_RATING contains 4, so the rating dialog
		// shows each time unless isOrangeMarket is set.
		if (isDevEnv){
			startCount = 3;
			tracker.setDebug(true);

		}
		// Starts the Google Analytics tracker with this account id and a dispatch period of 10
		// seconds.
		tracker.start(getString(R.string.gg_analytics_ua), 10, this);

		/** end GA API setup */
		
		startCount++;
		// The incremented count is written back before any dialog is shown, so a launch is counted
		// even if the user leaves at once.
		ActivityHelper.addIntPreference(this, "settings",
				"start_count", startCount); 
		Log.d(TAG, "start_count = "+startCount);
		
		// Both shared objects must exist before dialogsPromo runs, since it reads renrora.
		imageLoader = getImageLoader(getBaseContext());

		renrora = new Renrora(getBaseContext());

		tabs = getTabHost();
		String tab = null;
		String subtab = null;
		String userId = null;
		Intent intent = getIntent();
		// Optional extras: "tab" picks the starting tab, "subtab" is forwarded to the first three
		// tabs, and "user_id" only to the top list.
		if (intent != null){
			Bundle b = intent.getExtras();
			if (b!= null){
				subtab = b.getString("subtab");
				tab = b.getString("tab");
				userId = b.getString("user_id");
			}
		}

		for (int i = 0; i < TABS.length; i++) {
			TabHost.TabSpec tabSpec = tabs.newTabSpec(TABS[i]);
			ComponentName oneActivity = new ComponentName(getBaseContext(), "com.renrora.android.engine." + TABS[i]);
			tabSpec.setContent(new Intent().setComponent(oneActivity));
			// When a non-empty subtab is given, the plain content intent set above is replaced by
			// one carrying the extras; otherwise the tab keeps the bare intent.
			if (TABS[i].equals("TopListActivity")) {
				if (subtab != null && subtab.length() > 0){
						Intent tIntent = new Intent();
						tIntent.setComponent(oneActivity);
						tIntent.putExtra("subtab", subtab);
						tIntent.putExtra("user_id", userId);
						tabSpec.setContent(tIntent);
				} 

				tabSpec.setIndicator(new RenroraTabView(this, R.drawable.tab_home_selector, getResources().getString(R.string.menu_bar_tops)));				
			} else if (TABS[i].equals("FriendsListActivity")) {
				tabSpec.setIndicator(new RenroraTabView(this, R.drawable.tab_friends_selector, getResources().getString(R.string.menu_bar_live)));
				if (subtab != null && subtab.length() > 0){
					Intent tIntent = new Intent();
					tIntent.setComponent(oneActivity);
					tIntent.putExtra("subtab", subtab);
					tabSpec.setContent(tIntent);
				}
			} else if (TABS[i].equals("ParametersActivity")) {								
				tabSpec.setIndicator(new RenroraTabView(this, R.drawable.tab_settings_selector, getResources().getString(R.string.menu_bar_me)));
				if (subtab != null && subtab.length() > 0){
					Intent tIntent = new Intent();
					tIntent.setComponent(oneActivity);
					tIntent.putExtra("subtab", subtab);
					tabSpec.setContent(tIntent);
				}
			} else if (TABS[i].equals("RenroraAppsActivity")) {				
				tabSpec.setIndicator(new RenroraTabView(this, R.drawable.tab_more_selector, "Renrora"));
			}
			tabs.addTab(tabSpec);
		}		
		// "ParametersActivity" selects index 2 and "FriendsListActivity" index 1; any other value,
		// including "RenroraAppsActivity", selects tab 0. With no "tab" extra the host keeps its
		// default.
		if (tab != null){
			if (tab.equals("ParametersActivity")){
				tabs.setCurrentTab(2);
			} else if (tab.equals("FriendsListActivity")){
				tabs.setCurrentTab(1);
			} else {
				tabs.setCurrentTab(0);			
			}
		}
		
		// Runs after the tabs exist, because the signup dialog's OK button switches the static tab
		// host to tab 0.
		dialogsPromo();
				
		Uri data = getIntent().getData();
		Log.d(TAG, "data "+data);
		Log.d(TAG, "itemsShowLaunched "+itemsShowLaunched);
		// A launch URL opens ItemsShowActivity with the item id taken from its encoded path; an
		// empty id opens nothing.
		if (data != null && itemsShowLaunched == false){			
			Log.d(TAG, "getting scheme and host");
			String scheme = data.getScheme();
			String host = data.getHost();			
			if (data.getPathSegments() != null){			
				String itemId = ActivityHelper.extractItemIdFromUrl(data.getEncodedPath());
				if (itemId.length() > 0){				
					Intent itemIntent = new Intent(this.getApplicationContext(), ItemsShowActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					itemIntent.putExtras(bundle);
					itemsShowLaunched = true;
					this.startActivity(itemIntent); 
				}
			} 
		}

		// The daily alarm is set only if the user turned it on (default off), while the weekly
		// alarm is set unless turned off (default on).
		if (ActivityHelper.getBooleanPreference(this, "settings",
				"follow_top_24h", false)) {
			ActivityHelper.setDailyAlarm(this.getApplicationContext());
		}
		if (ActivityHelper.getBooleanPreference(this, "settings",
				"follow_top_7d", true)) {
			ActivityHelper.setWeeklyAlarm(getBaseContext());
		}
				

		ActivityHelper.checkFreeSpace(this);
		
		try {
			if (tracker != null)
			tracker.trackPageView(ActivityHelper.getAppNameAndVersion(this)
					+ "/splash");
		} catch (Exception e){ e.printStackTrace(); }
		
	// The interstitial is always loaded but only displayed when the device language is French; the
	// page view below is tracked either way.
	InterstitialHandler.getInstance().build(RenroraTabActivity.this, renrora, false).loadSAS();
	    String code=Locale.getDefault().getLanguage();	    
	    if (code.equals("fr"))
	    InterstitialHandler.getInstance().displaySAS();
	
	   try {
		if (tracker != null)
			tracker.trackPageView(ActivityHelper.getAppNameAndVersion(this)
				+ "/inter_sas_requested");
	   } catch (Exception e){ e.printStackTrace(); }

	}
	  
	 /**
	  * True only when the default locale's language code is exactly "fr".
	  */
	 public boolean isFrench(){
		    String code=Locale.getDefault().getLanguage();	    
		    if (!code.equals("fr")){
		    	return false;
		    } else
		    	return true;
	 }

	/**
	 * Each prompt below is tested on its own, so several can appear on one launch; for example, at
	 * count 1 a French, non-mashup, non-isOrangeMarket install gets both the download dialog and
	 * the notification.
	 */
	public void dialogsPromo(){
		System.out.println("ItemsListActivity : start_count = "+startCount);
		// Mashup installs only get the tips dialog on the first launch; all other installs get the
		// download prompts instead.
		if (ActivityHelper.isMashup(this)){			
			if (startCount == 1){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				View promptsView = View.inflate(this, R.layout.tips_dialog, null);
				ImageView tipsImage = (ImageView)promptsView.findViewById(R.id.image);
				tipsImage.setImageResource(R.drawable.tips);
				alertDialogBuilder.setView(promptsView);
				alertDialogBuilder.setMessage(getResources().getString(R.string.tips))
				.setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();		
			}
		} else {
			if (isFrench() && !isOrangeMarket && include(POPUP_4_DL_RENRORA, startCount)){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(getResources().getString(R.string.download_renrora_message))
				.setPositiveButton(getResources().getString(R.string.download_renrora_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse("market://details?id=com.renrora.android.renrora9"));
						startActivity(i);
						
						dialog.cancel();
					}
				}).setNegativeButton(getResources().getString(R.string.download_renrora_no),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						
						dialog.cancel();
					}
				});				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
			}
			// Posting with the fixed id 1000 replaces any earlier notification of this kind, and
			// FLAG_AUTO_CANCEL removes it once tapped.
			if (isFrench() && !isOrangeMarket && include(NOTIF_4_DL_RENRORA, startCount)){
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Reads the icon and app name from the current service, so renrora must already be
				// built, as onCreate does before calling this.
				Notification n = new Notification(renrora.getCurrentService().getIcon(), getResources().getString(R.string.download_renrora_notification_message), System.currentTimeMillis());
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse("market://details?id=com.renrora.android.renrora9"));
				PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, 0);
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.setLatestEventInfo(this, String.format(getResources().getString(R.string.download_renrora_notification_title),
						renrora.getCurrentService().getAppName()),
						getResources().getString(R.string.download_renrora_notification_body),pIntent);
				nm.notify(1000, n);				
			}
		}
			// Asked only at counts 2, 6 and 12, and skipped when the user already has a valid
			// session.
			if (include(POPUP_4_SIGNUP, startCount) && !renrora.isSessionValid()){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(getResources().getString(R.string.signup_message))
				.setPositiveButton(getResources().getString(R.string.signup_message_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						RenroraTabActivity.tabs.setCurrentTab(0);	
						dialog.dismiss();
					}
				}).setNeutralButton(getResources().getString(R.string.signup_message_signup),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						Intent intent = new Intent(RenroraTabActivity.this, SignUpActivity.class);
						RenroraTabActivity.this.startActivity(intent);
						dialog.dismiss();
					}
				}).setNegativeButton(getResources().getString(R.string.signup_message_ko),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();		
			}
			if (!isOrangeMarket && include(POPUP_4_RATING, startCount)){
				// The package name comes from PackageManager; if the lookup or dialog setup
				// throws, the error is printed and no rating dialog is shown.
				try {					
					final PackageManager manager = getPackageManager();
					final String packageName = manager.getPackageInfo(getPackageName(), 0).packageName;

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(getResources().getString(R.string.vote_message))
					.setPositiveButton(getResources().getString(R.string.vote_message_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {						
							Intent i = new Intent(android.content.Intent.ACTION_VIEW);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setData(Uri.parse("market://details?id="+packageName));
							RenroraTabActivity.this.startActivity(i);										
							dialog.dismiss();
						}
					}).setNegativeButton(getResources().getString(R.string.vote_message_ko),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {						

							dialog.cancel();
						}
					});				

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();					
				} catch (Exception e1){
					e1.printStackTrace();
				}				

			}
			
			// Both buttons only close the dialog.
			if (include(POPUP_4_WORD_OF_MOUTH, startCount)){

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setMessage(getResources().getString(R.string.word_of_mouth_message))
				.setPositiveButton(getResources().getString(R.string.word_of_mouth_message_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						dialog.cancel();
					}
				}).setNegativeButton(getResources().getString(R.string.word_of_mouth_message_ko),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();			
			}
			if (include(POPUP_4_INVITE_CONTACTS, startCount)){

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setMessage(getResources().getString(R.string.invite_message))
				.setPositiveButton(getResources().getString(R.string.invite_message_ok),new DialogInterface.OnClickListener() {
					// Opens InviteActivity with "screen1" set to "invite".
					public void onClick(DialogInterface dialog,int id) {						
						Intent intent = new Intent(RenroraTabActivity.this, InviteActivity.class);    		        		
						Bundle bundle = new Bundle();    		
						intent.putExtra("screen1", "invite");    
						intent.putExtras(bundle);
						RenroraTabActivity.this.startActivity(intent);
						dialog.dismiss();
					}
				}).setNegativeButton(getResources().getString(R.string.invite_message_ko),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {						
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();			
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "RenroraTab ON START !");
	}
	
	@Override
	public void onResume() {		
		super.onResume();		
		Log.d(TAG, "RenroraTab ON RESUME !");
		
	}
	/**
	 * Dispatches any queued analytics hits before stopping the tracker, so hits queued since the
	 * last periodic dispatch are sent.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracker != null){
			tracker.dispatch();
			tracker.stop();
		}
	}
	
	/**
	 * Only logs the provider's last known fix, and requests no new one, so on a device with no
	 * cached location it logs the "not determined" message.
	 */
	public void displayLocation(String provider, LocationManager lm){
		Location loc = lm.getLastKnownLocation(provider);
		Log.d("MaPosition","provider: "+provider+"\n");
		if(loc!=null){
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			Log.d("MaPosition","latitude,longitude: "+latitude+","+longitude+"\n");			
		}else{
			Log.d("MaPosition","non déterminée");			
		}
	}
	/**
	 * Lazily creates the shared client and reuses it afterwards; onCreate always replaces it with
	 * a new one built from the base context.
	 */
	public static  Renrora getRenrora(Context context){
    	if (renrora != null)
    		return renrora;
    	else {
    		renrora = new Renrora(context);
    		return renrora;
    	}
    	
    }
	/**
	 * Lazily creates the shared loader using the application context instead of the caller's
	 * context, then returns the same instance on later calls.
	 */
	public static ImageLoader getImageLoader(Context context){
		if (imageLoader != null)
        	return imageLoader;
		else {
			imageLoader = new ImageLoader(context.getApplicationContext());
			return imageLoader;
		}
	}
	
	/**
	 * Linear scan returning true on the first match; an empty array yields false and duplicate
	 * entries change nothing.
	 */
	public static boolean include(int[] tab, int element){
		for (int i = 0; i < tab.length; i++){
			if (element == tab[i]){
				return true;
			}
		}
		return false;		
	}
	
	// -----------------
	// Swelen Ad Listener
	public void onAdClick(SwelenAdView swelenAdView) {
		// Only records the click in a static flag; nothing here resets it.
		swelenInterclicked = true;
	}

	/**
	 * Closing the ad finishes this tab activity rather than returning to it.
	 */
	public void onAdClose(SwelenAdView swelenAdView) {
		Log.d(TAG, "onAdClose");
		this.finish();
	}

	/**
	 * Each numeric error code is mapped to a log label; unlisted codes are ignored silently.
	 */
	public void onAdError(SwelenAdView swelenAdView, int error) {
		switch (error) {
		case 7:
			Log.d(TAG, "SwelenAdView.ERR_ADMOB");
			break;
		case 2:
			Log.d(TAG, "SwelenAdView.ERR_BAD_DATA");
			break;
		case 1:
			Log.d(TAG, "SwelenAdView.ERR_CANT_CONNECT");
			break;
		case 9:
			Log.d(TAG, "SwelenAdView.ERR_GENERAL");
			break;
		case 4:
			Log.d(TAG, "SwelenAdView.ERR_LOADING_ASSETS");
			break;
		case 8:
			Log.d(TAG, "SwelenAdView.ERR_LOADING_HTML");
			break;
		case 5:
			Log.d(TAG, "SwelenAdView.ERR_MEDIAPLAYER");
			break;
		case 6:
			Log.d(TAG, "SwelenAdView.ERR_MEDIASERVER");
			break;
		case 3:
			Log.d(TAG, "SwelenAdView.ERR_NO_AD_FOUND");
			break;
		case 66:
			Log.d(TAG, "SwelenAdView.ERR_UNKNOWN");
			break;
		default:
			break;
		}
	}

	public boolean onAdLoaded(SwelenAdView swelenAdView) {
		// Records that an interstitial has loaded; the flag stays set for the life of these
		// statics.
		swelenInterLoaded = true;
		return false;
	}

	public void onAdShow(SwelenAdView swelenAdView) {
		
	}	
	// ----------------- swelen end

}
