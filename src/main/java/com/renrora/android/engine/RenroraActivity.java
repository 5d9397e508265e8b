/*
 * Base activity for the app's screens. It sets up the title bar and the unread counters for direct
 * messages (dms) and notices, the service menu, the banner and interstitial ads, GCM registration,
 * and the push popups. Each task... method builds an Http request and hands it to BackgroundTask
 * with an integer code. The response comes back on the UI thread through postExecuteTask, which
 * dispatches on that code to a postExecute... handler that subclasses may override. The Renrora
 * client and ImageLoader are shared as statics on RenroraTabActivity, and the dm and notice lists
 * and counters live in the RenroraSession singleton. A subclass must set iMainLayout before
 * calling super.onCreate, and the two receivers registered in onResume are released in onPause.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gcm.GCMRegistrar;
import com.numerikart.common.CommonActivityHelper;
import com.numerikart.common.CommonHelper;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.swelen.ads.SwelenAdListener;
import com.swelen.ads.SwelenAdView;
import com.renrora.android.utils.InterstitialHandler;
import com.renrora.android.utils.RenroraSession;
import com.renrora.api.ApiHelpers;
import com.renrora.api.Http;
import com.renrora.api.Methods;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.Star;
import com.renrora.api.pojo.User;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;

/**
 * Implements the Swelen listener for banner fallbacks, View.OnClickListener for the star rows
 * added by addStar, and AdListener for callbacks from the Admob interstitial.
 */
public class RenroraActivity extends Activity implements SwelenAdListener, View.OnClickListener , AdListener{

	public final static String TAG = "RenroraActivity";

	/**
	 * Minimum gap in seconds between refreshes, checked by checkRefreshTimeLaps; isTimeLapsOk
	 * compares whole seconds, so 20 means at least 20 full seconds.
	 */
	public final static long REFRESH_TIME_LAPS = 20;

	/**
	 * Request code for ItemsNewActivity; onActivityResult calls refresh when that screen returns
	 * RESULT_OK, as closeActivity does.
	 */
	protected static final int CODE = 1000;
	/**
	 * Request code used when postExecuteStarsCreate opens ShopActivity; onActivityResult matches
	 * it through the literal 1001 and only logs the result.
	 */
	protected static final int REQUEST_CODE_BUY = 1001;
	protected static final int REQUEST_CODE_BUY_CREDITS = 1002;

	/**
	 * Sentinel arguments for titlebarSetAndDisplayDmsCpt and titlebarSetAndDisplayNoticesCpt: DEC
	 * subtracts one, INC adds one, and any other value replaces the counter. They are large
	 * negatives so a real count passed in is never taken for a step.
	 */
	protected final static int TITLEBAR_CPT_DEC = -1000;
	protected final static int TITLEBAR_CPT_INC = -2000;

	public final static String ADMOB_INTER = "ADMOB_INTERSTITIAL_UNIT_ID";

	protected SwelenAdView swelenAdView;
	protected SASBannerView mSASBannerView;
	protected InterstitialAd admobInterstitial;
	/**
	 * Set once the Admob fallback has been requested after a Swelen error, so repeated errors
	 * don't stack more banners; displayAd resets it for each new ad cycle.
	 */
	protected boolean displayAdmob = false;

	protected Renrora renrora;

	protected boolean isTestMode = false;
	protected boolean isLogDebug = false;

	public boolean isMashup = false;
	protected boolean isPremium = false;
	protected boolean isOrangeMarket = false;

	/**
	 * Launch count read from preferences in onCreate; with isOrangeMarket set, values under 12
	 * suppress both banners and exit interstitials.
	 */
	protected int startCount = 0;

	protected String appVersion;
	protected String appName;
	/**
	 * Replaced by getServiceType with the current service's type, which also sets the four is...
	 * flags below.
	 */
	protected String type = "picture";
	protected boolean isQuote = false;
	protected boolean isMagic = false;
	protected boolean isLink = false;
	protected boolean isPicture = false;

	/**
	 * When true, the back key first asks for confirmation (see onKeyDown) instead of leaving at
	 * once.
	 */
	protected boolean blDetectBackButton = false;

	/**
	 * Id of the service the title bar was last drawn for; onResume compares it with the current
	 * service to spot a change and redraw, and a value of 0 turns that check off.
	 */
	protected int lastServiceId = 0;

	/**
	 * Sent as the vote parameter by taskVotesCreate; postExecuteVotesCreate picks its success text
	 * by whether it equals "1".
	 */
	protected String currentVote = "1";

	protected View vMainLayout;

	/**
	 * Layout resource passed to setContentView in onCreate; it must be assigned before
	 * super.onCreate runs.
	 */
	protected int iMainLayout;

	/**
	 * Container for banner ads; every ad method does nothing while it is null, and setLayoutAd is
	 * the hook that can assign it.
	 */
	protected ViewGroup vgAd;

	protected ImageView ivTitleBarIcon;
	protected ImageView ivTitleBarDmsCpt;
	public TextView tvTitleBarDmsCpt;
	protected ImageView ivTitleBarNoticesCpt;
	public TextView tvTitleBarNoticesCpt;
	protected TextView tvTitleBarTitle;
	protected ImageView ivBottomArrow;

	protected View mVwTitlebar;

	protected WebView wvRenroraAd;

	/**
	 * Built on each onResume by createDialogMenu and shown by dialogServices; menu handlers cancel
	 * it after acting.
	 */
	protected Dialog dialogMenu;
	/**
	 * Created once in onCreate; their adapters read the RenroraSession lists directly, so the
	 * receivers only need notifyDataSetChanged to refresh them.
	 */
	public Dialog dialogDms;
	public Dialog dialogNotices;
	public DmAdapter dialogDmAdapter;
	public NoticeAdapter dialogNoticeAdapter;
	public ListView listViewDms;
	public ListView listViewNotices;

	/**
	 * Targets of pending confirmations: the dialog callbacks and the postExecute handlers read
	 * these fields after the user answers or the request returns.
	 */
	protected Item itemCurrent;
	protected Comment commentCurrent;
	protected Dm dmCurrent;
	/**
	 * Id sent by taskFollowsDestroy, kept so postExecuteFollowsDestroy can remove it from the
	 * current user's followings.
	 */
	protected String strUserUnfollowedId;
	/**
	 * Handles push messages: registered in onResume for the DISPLAY_MESSAGE action with the
	 * package's C2D_MESSAGE permission, so only senders holding that permission reach it. A dm_id
	 * extra wins over notice_id when both are present.
	 */
	protected final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			debug("BroadcastReceiver.mHandleMessageReceiver.onReceive");
			Bundle extras = intent.getExtras();
			debug(""+(extras==null));
			if (extras!=null) {
				String dmId = extras.getString("dm_id");
				String noticeId = extras.getString("notice_id");
				if (dmId!=null){
					displayDm(context, intent);
				}
				else if (noticeId!=null){
					displayNotice(context, intent);
				}
			}
		}
	};

	/**
	 * Reacts to RenroraSession.UPDATE_LIST broadcasts. Both title bar counters are always redrawn
	 * first; then "dms" is handled, and any other updated_type is treated as notices.
	 */
	protected final BroadcastReceiver mHandleDataUpdatedReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			debug("BroadcastReceiver.mHandleDataUpdatedReceiver.onReceive");
			Bundle extras = intent.getExtras();
			debug(""+(extras==null));
			if (extras!=null) {
				String updatedType = extras.getString("updated_type");
				// Bundle.getInt returns 0 for a missing key, so an update without a count is
				// handled like an empty list.
				int updatedTypeCpt = extras.getInt("updated_type_cpt");
				titlebarDisplayDmsCpt();
				titlebarDisplayNoticesCpt();
				if (updatedType!=null){
					if(updatedType.equals("dms")){
						// An empty list closes the matching dialog if open and explains why with a
						// toast; a non-empty one just refreshes the adapter.
						if(updatedTypeCpt==0){
							if(dialogDms!=null && dialogDms.isShowing()){
								dialogDms.dismiss();
								Toast.makeText(RenroraActivity.this, getResources().getString(R.string.no_dms), Toast.LENGTH_LONG).show();
							}
						}
						else if(dialogDmAdapter!=null){
							debug("BroadcastReceiver.mHandleDataUpdatedReceiver.onReceive dialogDmAdapter.notifyDataSetChanged()");
							dialogDmAdapter.notifyDataSetChanged();
						}
					}
					else if(updatedTypeCpt==0){
						if(dialogNotices!=null && dialogNotices.isShowing()){
							dialogNotices.dismiss();
							Toast.makeText(RenroraActivity.this, getResources().getString(R.string.no_notifications), Toast.LENGTH_LONG).show();
						}
					}
					else if(dialogNoticeAdapter!=null){
						debug("BroadcastReceiver.mHandleDataUpdatedReceiver.onReceive dialogNoticeAdapter.notifyDataSetChanged()");
						dialogNoticeAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	protected ArrayList<Dm> dms = new ArrayList<Dm>();
	protected ArrayList<Notice> notices = new ArrayList<Notice>();
	/**
	 * Page number sent by taskNoticesIndex with 40 notices per page; it starts at the first page.
	 */
	protected int currentPageNotices = 1;

	/**
	 * Lazily creates the shared Renrora client from the base context and caches it on
	 * RenroraTabActivity, so every activity works on the same session and current service.
	 */
	public Renrora getRenrora(){
		Renrora instance;
		if(RenroraTabActivity.renrora!=null){
			instance = RenroraTabActivity.renrora;
		}
		else {
			instance = new Renrora(getBaseContext());
			RenroraTabActivity.renrora = instance;
		}
		return instance;
	}

	/**
	 * Same lazy sharing as getRenrora for the ImageLoader, cached on RenroraTabActivity.
	 */
	public ImageLoader getImageLoader(){
		ImageLoader imageLoader;
		if(RenroraTabActivity.imageLoader!=null){
			imageLoader = RenroraTabActivity.imageLoader;
		}
		else {
			imageLoader = new ImageLoader(getBaseContext());
			RenroraTabActivity.imageLoader = imageLoader;
		}
		return imageLoader;
	}

	/**
	 * Returns null here, so any caller must cope with having no tracker.
	 */
	public GoogleAnalyticsTracker getTracker(){
		return null;
	}

	/**
	 * Order matters: the client is fetched before anything reads the service, the layout is set
	 * before uiMapping looks up views, and the RenroraSession is built before the dialogs whose
	 * adapters bind to its lists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// permitAll lifts the thread policy, so network calls made on the UI thread (such as the
		// feed post in publishOnFacebook) are not rejected on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		renrora = getRenrora();
		currentUser = renrora.getCurrentUser();

		// Uses the layout id chosen by the subclass; with the default 0 the layout cannot be set.
		setContentView(iMainLayout);

		// Must follow setContentView, since findViewById only finds views once the layout is
		// inflated.
		uiMapping();

		isMashup = ActivityHelper.isMashup(this);
		isPremium = ActivityHelper.isPremium(this);
		isOrangeMarket = ActivityHelper.isOrangeMarket(this);

		// A negative stored value is clamped to 0, so it counts as no launches.
		startCount = ActivityHelper.getIntPreference(this, "settings", "start_count");
		if(startCount<0) startCount = 0;
		// Test mode forces 30 launches, which is above the threshold of 12, so the ad and
		// interstitial paths run even when isOrangeMarket is set.
		if(getString(R.string.test_mode).equals("true")){
			isTestMode = true;
			startCount = 30;
		}

		if(getString(R.string.log_level).equals("debug")){
			isLogDebug = true;
		}

		String strId = ActivityHelper.getPreference(this, "settings", "current_service_id");
		//si mashup on set le service courant, sinon c'est fait par defaut dans Renrora.SERVICES
		if(isMashup && strId != null && !strId.equals("")) {
			// The stored id is parsed as an int, so the preference must hold digits.
			renrora.setServiceById(Integer.parseInt(strId));
		}
		else Log.w(TAG, "no service select default used");

		// Recorded before the language switch below; if getServiceByLang then changes the service,
		// the first onResume finds the ids differ, redraws the title and calls onServiceChanged.
		lastServiceId = renrora.getCurrentService().getId();

		// Returns a service only when the device language differs from the current service's
		// language and a matching service exists.
		Service s = getServiceByLang();
		if(s!=null){
			renrora.setServiceById(s.getId());
		}

		//si since = "" on set la valeur de default par service
		String since = ActivityHelper.getPreference(this, "settings", "since");
		// The since preference is seeded with the current service's default only when it is
		// missing or empty, and it is read after the language switch.
		if(since==null || since.equals("")){
			ActivityHelper.addPreference(this, "settings", "since", renrora.getCurrentService().getDefaultSince());
		}
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// A null PackageInfo gives an empty version, which the check below turns into "X".
			appVersion = info!=null?info.versionName:"";
		} catch(Exception e){
			e.printStackTrace();
		}
		if(appVersion.length()==0){
			appVersion = "X";
		}

		appName = getString(R.string.app_name);

		getServiceType();

		// Registers for push only when a session is valid; see gcmRegistering.
		gcmRegistering();

		// The popup may be absent from the layout; when present it stays hidden until displayDm or
		// displayNotice shows it.
		if(popup!=null){
			popup.setVisibility(View.GONE);
		}

		// Loaded here because the hide button listener and the popup methods start these
		// animations.
		animShow = AnimationUtils.loadAnimation( this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation( this, R.anim.popup_hide);

		// Hiding disables the button; displayDm and displayNotice enable it again when the next
		// popup appears.
		if(hideButton!=null){
			hideButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.startAnimation(animHide);
					hideButton.setEnabled(false);
					popup.setVisibility(View.GONE);
				}
			});
		}

		// Gives the session singleton the client and this activity before the dialogs below bind
		// adapters to its mDms and mNotices lists.
		RenroraSession.getInstance().build(getRenrora(), this);
		createDialogDms();
		createDialogNotices();

		// Draws the counters as the session currently holds them; the loads below may change them
		// later.
		titlebarDisplayDmsCpt();
		titlebarDisplayNoticesCpt();

		RenroraSession.getInstance().loadDms();
		if(dialogDmAdapter!=null)dialogDmAdapter.notifyDataSetChanged();

		RenroraSession.getInstance().loadNotices();
	}

	/**
	 * Builds the menu entries, each a Field carrying an id that onBtnMenuItemClicked acts on: 1001
	 * to 1007 are actions, and ids below 1000 are service ids. Single-argument Field objects are
	 * section headers. The menu is rebuilt on every onResume, so it follows language and service
	 * changes.
	 */
	private void createDialogMenu() {

		ArrayList<Field> fields = new ArrayList<Field>();

		String lang = Locale.getDefault().getLanguage();

		Enumeration<Integer> keys = Renrora.SERVICES.keys();

		fields.add(new Field(R.drawable.icon_me_shadow_64, getResources().getString( R.string.menu_profil ), 1002));
		fields.add(new Field(R.drawable.icon_friends_shadow_64, getResources().getString( R.string.menu_friends ), 1001));
		fields.add(new Field(R.drawable.icon_dm_shadow_64, getResources().getString( R.string.menu_dm ), 1006));
		fields.add(new Field(R.drawable.icon_notice_shadow_64, getResources().getString( R.string.menu_notifications ), 1005));

		// Online users, user search and the download entry are added only while the current
		// service's language is "fr".
		if(renrora.getCurrentService().getLang().equals("fr")){
			fields.add(new Field(R.drawable.icon_connected_shadow_64, getResources().getString( R.string.menu_online_users ), 1003));
			fields.add(new Field(R.drawable.icon_search_shadow_64, getResources().getString( R.string.menu_search_users ), 1004));
			// The download entry is hidden for mashup builds and when isOrangeMarket is set.
			if (!isMashup && !isOrangeMarket) fields.add(new Field(R.drawable.icon_renrora_shadow_64, getResources().getString( R.string.menu_download_renrora ), 1007));
		}

		// Mashup builds add a featured section and then every service in the device language,
		// grouped by category.
		if(isMashup){
			fields.add(new Field( getResources().getString( R.string.menu_famous ) ));
			// English devices get two featured services drawn with getIcon; every other language
			// gets four drawn with getPicto.
			if(lang.equals("en")){
				Service pop1 = Renrora.SERVICES.get(92);
				Service pop2 = Renrora.SERVICES.get(90);
				fields.add(new Field(pop1.getIcon(), ApiHelpers.humanize(pop1.getCodeAppName()), pop1.getId(), ApiHelpers.humanize(pop1.getItemsName())));
				fields.add(new Field(pop2.getIcon(), ApiHelpers.humanize(pop2.getCodeAppName()), pop2.getId(), ApiHelpers.humanize(pop2.getItemsName())));
			}
			else {
				Service pop1 = Renrora.SERVICES.get(28);
				Service pop2 = Renrora.SERVICES.get(6);
				Service pop3 = Renrora.SERVICES.get(27);
				Service pop4 = Renrora.SERVICES.get(31);
				fields.add(new Field(pop1.getPicto(), ApiHelpers.humanize(pop1.getCodeAppName()), pop1.getId(), ApiHelpers.humanize(pop1.getItemsName())));
				fields.add(new Field(pop2.getPicto(), ApiHelpers.humanize(pop2.getCodeAppName()), pop2.getId(), ApiHelpers.humanize(pop2.getItemsName())));
				fields.add(new Field(pop3.getPicto(), ApiHelpers.humanize(pop3.getCodeAppName()), pop3.getId(), ApiHelpers.humanize(pop3.getItemsName())));
				fields.add(new Field(pop4.getPicto(), ApiHelpers.humanize(pop4.getCodeAppName()), pop4.getId(), ApiHelpers.humanize(pop4.getItemsName())));
			}

			fields.add(new Field( "Divertissement"));
			ArrayList<Field> fieldsEntertainment = new ArrayList<Field>();
			ArrayList<Field> fieldsMeeting = new ArrayList<Field>();
			ArrayList<Field> fieldsLifestyle = new ArrayList<Field>();
			ArrayList<Field> fieldsImages = new ArrayList<Field>();
			ArrayList<Field> fieldsServices = new ArrayList<Field>();
			ArrayList<Field> fieldsSport = new ArrayList<Field>();
			ArrayList<Field> fieldsHightech = new ArrayList<Field>();

			// Keeps only services whose language equals the device language and skips id 52; a
			// category not listed below falls into the sport group.
			while(keys.hasMoreElements()){
				Integer serviceId = keys.nextElement();
				Service s = Renrora.SERVICES.get( serviceId );
				if(s.getId()==52) continue;
				if(s.getLang().equals(lang)){
					if(s.getCategory().equals("entertainment")){
						fieldsEntertainment.add(new Field(s.getPicto(), ApiHelpers.humanize( s.getCodeAppName() ), s.getId(), ApiHelpers.humanize( s.getItemsName() )));
					}
					else if(s.getCategory().equals("meeting")){
						fieldsMeeting.add(new Field(s.getPicto(), ApiHelpers.humanize( s.getCodeAppName() ), s.getId(), ApiHelpers.humanize( s.getItemsName() )));
					}
					else if(s.getCategory().equals("lifestyle")){
						fieldsLifestyle.add(new Field(s.getPicto(), ApiHelpers.humanize( s.getCodeAppName() ), s.getId(), ApiHelpers.humanize( s.getItemsName() )));
					}
					else if(s.getCategory().equals("images")){
						fieldsImages.add(new Field(s.getPicto(), ApiHelpers.humanize( s.getCodeAppName() ), s.getId(), ApiHelpers.humanize( s.getItemsName() )));
					}
					else if(s.getCategory().equals("services")){
						fieldsServices.add(new Field(s.getPicto(), ApiHelpers.humanize( s.getCodeAppName() ), s.getId(), ApiHelpers.humanize( s.getItemsName() )));
					}
					else if(s.getCategory().equals("hightech")){
						fieldsHightech.add(new Field(s.getPicto(), ApiHelpers.humanize( s.getCodeAppName() ), s.getId(), ApiHelpers.humanize( s.getItemsName() )));
					}
					else {
						fieldsSport.add(new Field(s.getPicto(), ApiHelpers.humanize( s.getCodeAppName() ), s.getId(), ApiHelpers.humanize( s.getItemsName() )));
					}
				}
			}

			// Each group is sorted on its own with Field's natural ordering before being appended.
			Collections.sort(fieldsEntertainment);
			Collections.sort(fieldsLifestyle);
			Collections.sort(fieldsMeeting);
			Collections.sort(fieldsImages);
			Collections.sort(fieldsServices);
			Collections.sort(fieldsSport);
			Collections.sort(fieldsHightech);

			// The entertainment entries follow the header added earlier; each later group gets its
			// own localized header, in this fixed order.
			fields.addAll(fieldsEntertainment);
			fields.add(new Field( getResources().getString( R.string.menu_lifestyle ) ));
			fields.addAll(fieldsLifestyle);
			fields.add(new Field( getResources().getString( R.string.menu_meeting ) ));
			fields.addAll(fieldsMeeting);
			fields.add(new Field( getResources().getString( R.string.menu_image ) ));
			fields.addAll(fieldsImages);
			fields.add(new Field( getResources().getString( R.string.menu_services ) ));
			fields.addAll(fieldsServices);
			fields.add(new Field( getResources().getString( R.string.menu_sport ) ));
			fields.addAll(fieldsSport);
			fields.add(new Field( getResources().getString( R.string.menu_hightech ) ));
			fields.addAll(fieldsHightech);

		}
		// The adapter receives a layout inflater from the system service before the dialog binds
		// it to the menu list.
		MenuItemAdapter mia = new MenuItemAdapter(this, R.layout.menu_item, fields);
		mia.setInflater((LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		dialogMenu = new Dialog(this);
		dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater li = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
		View v = li.inflate(R.layout.dialog_menu, null, false);
		dialogMenu.setContentView(v);
		((ListView) dialogMenu.findViewById(R.id.lvMenuItems)).setAdapter(mia);

	}

	/**
	 * Caches title bar and popup views; any id missing from the layout leaves its field null,
	 * which the popup code checks and the counter code tolerates by catching the error.
	 */
	public void uiMapping(){

		ivTitleBarIcon = (ImageView) findViewById(R.id.titleBarIcon);
		tvTitleBarTitle = (TextView) findViewById(R.id.titleBarTitle);

		ivTitleBarDmsCpt = (ImageView) findViewById(R.id.ivTitlebarDmsCpt);
		tvTitleBarDmsCpt = (TextView) findViewById(R.id.tvTitlebarDmsCpt);
		ivTitleBarNoticesCpt = (ImageView) findViewById(R.id.ivTitlebarNoticesCpt);
		tvTitleBarNoticesCpt = (TextView) findViewById(R.id.tvTitlebarNoticesCpt);

		tvTitleBarTitle = (TextView) findViewById(R.id.titleBarTitle);
		ivBottomArrow = (ImageView) findViewById(R.id.ivBottomArrow);

		popup = (RelativeLayout) findViewById(R.id.popup_window);
		hideButton = (Button) findViewById(R.id.hide_popup_button);
		popupBody = (TextView) findViewById(R.id.popup_body);

	}

	/**
	 * closeIfAsked runs before super.onStart, so an activity flagged while an interstitial was
	 * shown finishes as soon as it comes back.
	 */
	@Override
	public void onStart(){
		closeIfAsked();
		super.onStart();
		overridePendingTransition(R.anim.activity_show, 0);

		debug("RenroraActivity.onStart");
		// Redraws the title bar for the current service, which another screen may have changed.
		ivTitleBarIcon.setImageDrawable(getResources().getDrawable(renrora.getCurrentService().getPicto()));
		tvTitleBarTitle.setText(ApiHelpers.humanize(renrora.getCurrentService().getCodeAppName()));

		// Only its toast is used here; an offline device just gets the warning.
		checkConnexion();
	}

	/**
	 * Registers the receivers, applies any language-based service switch, rebuilds the menu,
	 * reloads interstitials and session data, then may reopen the dm dialog.
	 */
	@Override
	public void onResume(){
		closeIfAsked();
		super.onResume();
		debug("RenroraActivity.onResume");

		// The permission argument limits which senders can deliver this broadcast; both
		// registrations are undone in onPause, so they stay active only while the activity is in
		// front.
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter("com.renrora.android.engine.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		registerReceiver(mHandleDataUpdatedReceiver, new IntentFilter(RenroraSession.UPDATE_LIST));

		debug("InternalCounter.getInstance().get(back);" + InternalCounter.getInstance().get("back"));

		if(swelenAdView!=null) swelenAdView.resume();
		Log.i(TAG, "onResume !");
		Log.i(TAG, "setting : topListActivityDisplayed = true");

		Log.d(TAG, "lastServiceId " + lastServiceId);
		Log.d(TAG, "renrora.getCurrentService().getId() " + renrora.getCurrentService().getId());

		// Runs before createDialogMenu so the menu is built for the service the language points
		// to.
		setServiceByLang();

		createDialogMenu();

		// Another screen changed the service since this one last drew the title bar, so redraw and
		// reload through onServiceChanged.
		if(lastServiceId>0 && lastServiceId != renrora.getCurrentService().getId()){//reaffichage onglet
			lastServiceId = renrora.getCurrentService().getId();

			ivTitleBarIcon.setImageDrawable(getResources().getDrawable(renrora.getCurrentService().getPicto()));
			tvTitleBarTitle.setText(ApiHelpers.humanize(renrora.getCurrentService().getCodeAppName()));

			onServiceChanged();
		}

		// Reloads all interstitials so the exit paths (displayAdInterAndFinish...) can show one.
		InterstitialHandler.getInstance().build(this, renrora, false).loadAll();

		RenroraSession.getInstance().loadDms();
		RenroraSession.getInstance().loadNotices();
		// Recomputes the unread counts from the freshly loaded lists before the counters are
		// redrawn.
		RenroraSession.getInstance().computeUnreadNotices();
		RenroraSession.getInstance().computeUnreadDms();
		titlebarDisplayDmsCpt();
		titlebarDisplayNoticesCpt();

		displayDialogIfOk();
	}

	/**
	 * Returns the service for the device language, or null when the current service already
	 * matches or renrora.getServiceByLang returns 0 or less. For example, device "en", current
	 * service "fr" and a lookup result of 7 returns SERVICES.get(7).
	 */
	public Service getServiceByLang(){
		debug("getServiceByLang");
		Service s = null;
		String language = Locale.getDefault().getLanguage();
		debug( "language = " + language  );
		debug( "service lang = " + renrora.getCurrentService().getLang() );
		if(!renrora.getCurrentService().getLang().equals(language)){
			int serviceId =renrora.getServiceByLang( language );
			if(serviceId>0){
				debug( "change service " + renrora.getCurrentService().getId() + " for new service  = "  + serviceId );
				s = Renrora.SERVICES.get( serviceId );
			}
		}
		return s;
	}

	/**
	 * changeService persists the choice, updates lastServiceId and reloads, so onResume won't
	 * process the same change twice.
	 */
	public void setServiceByLang(){
		Service s = getServiceByLang();
		//si on est bon, on a un service on le met en courant
		if(s!=null){
			changeService( s );
		}
	}

	/**
	 * mBlShowDialogDmsOnResume is set when the dm dialog opens and cleared by the back key or by
	 * opening notices, so a dialog left open is shown again after the activity resumes.
	 */
	public void displayDialogIfOk(){
		if(RenroraSession.getInstance().mBlShowDialogDmsOnResume ){
			displayDialogDms();
		}
	}

	/**
	 * Unregisters both receivers registered in onResume; the calls must stay balanced with those
	 * registrations.
	 */
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0,0);
		if(swelenAdView!=null) swelenAdView.pause();
		
		if (mHandleMessageReceiver != null) {
			Log.d( TAG, "unregisterReceiver(mHandleMessageReceiver);" );
			unregisterReceiver(mHandleMessageReceiver);
		}
		unregisterReceiver(mHandleDataUpdatedReceiver);
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	/**
	 * The pending register task is cancelled before GCMRegistrar.onDestroy, so the background
	 * server registration does not keep running after the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Stop the GCM background task.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		GCMRegistrar.onDestroy(this);
		super.onDestroy();
		if(swelenAdView!=null) swelenAdView.destroy();
		if(mSASBannerView!=null) mSASBannerView.onDestroy();
	}

	protected Animation animShow;
	protected Animation animHide;

	/**
	 * Forwards each outcome of the login dialog to SessionEvents; cancelling counts as a login
	 * error.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Only logout finishing has an effect: it clears the stored session data.
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		@Override
		public void onAuthSucceed() {
		}

		@Override
		public void onAuthFail(String error) {
			System.out.println("AUTH FAIL !!!!");
		}

		@Override
		public void onLogoutBegin() {
		}

		@Override
		public void onLogoutFinish() {
			SessionStore.clear(RenroraActivity.this);
		}
	}

	/**
	 * mBlClose is set when an interstitial is shown instead of finishing at once, so the activity
	 * ends the next time it starts or resumes.
	 */
	public void closeIfAsked(){
		if(mBlClose){
			finish();
		}
	}
	/**
	 * Hook for subclasses to assign vgAd; empty here, so no banners appear unless it is
	 * overridden.
	 */
	public void setLayoutAd(){

	}
	/**
	 * Entry of the banner chain: SAS first, Swelen when SAS fails, Admob when Swelen reports an
	 * error. No ads show with isOrangeMarket and fewer than 12 launches (for example 5), nor on
	 * devices whose language is not "fr".
	 */
	public void displayAd(){
		Log.d( TAG, "displayAd()" );
		if(isOrangeMarket && startCount<12 ){
			//Pas de pub si orange market
			Log.d(TAG, "Dont display ads for orange market");
		}
		else if(!Locale.getDefault().getLanguage().equals("fr")){
			Log.d(TAG, "Dont display ads langue != fr langue = " + Locale.getDefault().getLanguage());
		}
		else {
			// Resets the Admob guard so this cycle may fall back to Admob once.
			displayAdmob = false;
			setLayoutAd();
			if(vgAd!=null){
				ActivityHelper.removeAd(vgAd);
				displayAdSAS();
			}
		}
	}
	/**
	 * Replaces vgAd's content with a SAS banner 50 dp high and full width; the parent check is
	 * true for the new view, so it is always added.
	 */
	public void displayAdSAS(){
		debug("displayAdSAS");
		if(vgAd!=null){
			ActivityHelper.removeAd(vgAd);
			int dpHeight = ActivityHelper.getDp(this, 50);

			mSASBannerView = new SASBannerView(this);
			mSASBannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpHeight));

			if(mSASBannerView.getParent() == null) {//on ajoute pas 2 fois

				vgAd.addView(mSASBannerView);

				String id = renrora.getCurrentService().getPubSASBanner();
				debug( "domain = " + renrora.getCurrentService().getDomain() );

				// id is "siteId/pageId/formatId"
				String[] parts = id.split("/");
				int siteId = Integer.parseInt(parts[0]);
				String pageId = parts[1];
				int formatId = Integer.parseInt(parts[2]);

				debug( "siteId/pageId/formatId = " + siteId + "/" + pageId + "/" + formatId );

				mSASBannerView.loadAd( siteId, pageId , formatId, true , "", new SASAdView.AdResponseHandler() {

					// On failure the Swelen banner is tried next, posted to the UI thread because
					// it changes views.
					@Override
					public void adLoadingFailed(Exception e) {
						debug("mSASBannerView.adLoadingFailed " + e.getMessage() );

						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								displayAdSwelen();
							}
						});
					}

					@Override
					public void adLoadingCompleted(SASAdElement sasAdElement) {
						debug("mSASBannerView.adLoadingCompleted" );
					}
				});
			}
		}
	}

	/**
	 * Slot choice: the test slot in test mode, the app-wide resource for mashup builds, otherwise
	 * the current service's slot. Errors come back through onAdError, which may chain to Admob.
	 */
	public void displayAdSwelen(){
		debug("displayAdSwelen");
		if(vgAd!=null){
			ActivityHelper.removeAd(vgAd);
			String slot;

			if(isTestMode){
				slot = "fixed-320x50-test";
			}
			else if(isMashup){
				slot = getResources().getString(R.string.swelen_slot_id);
			}
			else {
				slot = renrora.getCurrentService().getPubSwelenSlotId();
			}

			Log.d(TAG, "SLOT: " + slot);

			swelenAdView = new SwelenAdView(this, slot);
			swelenAdView.setAdListener(this);
			if(swelenAdView.getParent() == null) vgAd.addView(swelenAdView);
		}
	}

	/**
	 * Adds an Admob banner only when the current service has a non-empty Admob id; otherwise vgAd
	 * is left as it is.
	 */
	public void displayAdAdmob(){
		if(vgAd!=null){
			String admobId = renrora.getCurrentService().getAdmobId();
			if(admobId!=null && admobId.length()>0){
				ActivityHelper.addAdmob(this, vgAd, ViewGroup.LayoutParams.MATCH_PARENT, admobId);
			}
		}
	}

	/**
	 * The SAS banner gets every key-up event before normal handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mSASBannerView != null)  mSASBannerView.handleKeyUpEvent(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Dispatches on request code. 32665 is the code the debug text names as the Facebook auth
	 * activity code; its result finishes the login through authorizeCallback. CODE refreshes on
	 * success, and 1001/1002 match the two buy codes and are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		debug(TAG, "onActivityResult requestCode : " + requestCode);
		switch(requestCode){
		case 5:
			switch(resultCode){
			case RESULT_OK:
				debug("onActivityResult wa");
				break;
			}
			break;

		case 32665 :
			debug("requestCode ==  Facebook.DEFAULT_AUTH_ACTIVITY_CODE");
			if(data!=null){
				debug("process authorizeCallback");
				renrora.mFacebook.authorizeCallback(requestCode, resultCode, data);
			}
			else {
				Log.d(TAG, "facebook data==null");
			}
			break;

		case CODE:
			switch(resultCode){
			case RESULT_OK:
				refresh();
				break;
			}
			break;

		case 1001:
			debug("REQUEST_CODE_BUY ");

			switch(resultCode){
			case RESULT_OK:
				debug("RESULT_OK ");
				break;
			case RESULT_CANCELED:
				debug("RESULT_CANCELED");
				break;
			}
			break;

		case 1002:
			debug("REQUEST_CODE_BUY_CREDITS ");

			switch(resultCode){
			case RESULT_OK:
				debug("RESULT_OK ");
				break;
			case RESULT_CANCELED:
				debug("RESULT_CANCELED");
				break;
			}
			break;
		}
	}

	/**
	 * Counts as leaving through the back-style path, so it goes through the counter-based
	 * interstitial check.
	 */
	public void onBtnServicesClicked(View v){
		displayAdInterAndFinishIfOk();
	}

	/**
	 * Shows an interstitial if one is ready and defers finishing through mBlClose; otherwise
	 * finishes at once.
	 */
	public void displayAdInterAndFinish(){
		if(InterstitialHandler.getInstance().display()){
			mBlClose = true;
		}
		else {
			finish();
		}
	}

	/**
	 * Increments the shared "back" counter before asking InterstitialHandler.displayIfOk; when no
	 * interstitial is shown the activity finishes immediately.
	 */
	public void displayAdInterAndFinishIfOk(){
		debug("back = " + InternalCounter.getInstance().get("back"));
		InternalCounter.getInstance().inc("back");
		debug("back = " + InternalCounter.getInstance().get("back"));
		if(InterstitialHandler.getInstance().displayIfOk()){
			debug("Inter displayed !");
			mBlClose = true;
		}
		else {
			finish();
		}
	}

	/********************************
	 * Events
	 ********************************/

	public void onBtnUserDmsNewClicked(View v) {
		Log.d(TAG, "onBtnUserDmsNewClicked");
		if(displayedUser!=null){
			Intent intent = new Intent(v.getContext(), DmsActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

			Bundle bundle = new Bundle();
			addLocale(bundle);
			bundle.putParcelable("user", displayedUser);
			bundle.putString("user_id", displayedUser.getId());

			// Starting new intent
			intent.putExtras(bundle);
			startActivity(intent);
		}	
	}

	/**
	 * Loaded from the client in onCreate; displayedUser is the profile the user buttons and option
	 * dialog act on.
	 */
	protected User currentUser;
	protected User displayedUser;

	/**
	 * Unfollows when the current user already follows displayedUser and follows otherwise; the
	 * request is sent only with a valid session.
	 */
	public void onBtnUserFollowClicked(View v) {
		Log.d(TAG, "onBtnUserFollowClicked");
		if(checkSession()){
			if(currentUser.isFollowing(displayedUser.getId())){
				taskFollowsDestroy(displayedUser.getId());
			}
			else {
				taskFollowsCreate(displayedUser.getId());
			}
		}
	}
	public void onBtnUserOptionsClicked(View v) {
		Log.d(TAG, "onBtnUserOptionsClicked");
		displayDialogUserOptions();
	}
	public void  onBtnUsersConnectedClicked() { 
		Log.d(TAG, "onBtnUsersConnectedClicked");
		startActivityUsersConnected();
		dialogMenu.cancel();
	}
	public void  onBtnUsersSearchClicked() { 
		Log.d(TAG, "onBtnUsersSearchClicked");
		startActivityUsersSearch();
		dialogMenu.cancel();
	}
	/**
	 * Selects the infos sub-tab, then switches to tab 2; when that tab is already current this
	 * activity is cast to ParametersActivity to redraw in place, and a failed cast is caught and
	 * printed.
	 */
	public void  onBtnUsersMeClicked() { 
		Log.d(TAG, "onBtnUsersMeClicked");
		RenroraTabActivity.selectSubtab = R.id.btnInfos;

		if(RenroraTabActivity.tabs.getCurrentTab()!=2 ){
			RenroraTabActivity.tabs.setCurrentTab(2);
		}
		else {
			try{
				ParametersActivity pa = (ParametersActivity)this;
				pa.iSelectedSubTab = R.id.btnInfos;
				pa.displaySelectedSubTab();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		dialogMenu.cancel();
	}
	/**
	 * Needs a session; CLEAR_TOP reuses an existing notices screen in the task.
	 */
	public void onBtnNoticesIndexClicked(View v) {
		Log.d(TAG, "onBtnNoticesIndexClicked");
		if(checkSession()){
			Intent intent = new Intent( v.getContext(), NoticesIndexListActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity(intent);
		}	
	}
	/**
	 * Resets the notices counter and stores the check time, reloads, and shows the dialog if
	 * loading is in progress or entries exist; otherwise a toast says there are none. Opening it
	 * clears the flag that would reopen the dm dialog on resume.
	 */
	public void displayDialogNotices(){
		if(checkConnexion() && checkSession()){

			titlebarSetAndDisplayNoticesCpt(0);
			try {
				CommonActivityHelper.setSessionParam(this, "notices_last_checked_at", String.valueOf(CommonHelper.time()));
				CommonActivityHelper.storeSession(this);
			}catch(Exception e){
				e.printStackTrace();
			}
			RenroraSession.getInstance().loadNotices();
			isDialogNotices = true;

			if(dialogNotices!=null){
				if((RenroraSession.getInstance().mBlNoticesLoading || RenroraSession.getInstance().mNotices.size()>0)){
					dialogNoticeAdapter.notifyDataSetChanged();
					dialogNotices.show();
					RenroraSession.getInstance().mBlShowDialogDmsOnResume = false;
				}
				else {
					Toast.makeText(this, getResources().getString(R.string.no_notifications), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * The session counter changes first, then the title bar is redrawn: with 3 stored, INC gives
	 * 4, DEC gives 2, and 0 gives 0.
	 */
	public void titlebarSetAndDisplayDmsCpt(int cpt){
		try {
			if(cpt==TITLEBAR_CPT_INC) RenroraSession.getInstance().mIDmsUnreadCount++;
			else if(cpt==TITLEBAR_CPT_DEC) RenroraSession.getInstance().mIDmsUnreadCount--;
			else RenroraSession.getInstance().mIDmsUnreadCount = cpt;
			titlebarDisplayDmsCpt();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void titlebarSetAndDisplayNoticesCpt(int cpt) {
		try {
			if(cpt==TITLEBAR_CPT_INC) RenroraSession.getInstance().mINoticesUnreadCount++;
			else if(cpt==TITLEBAR_CPT_DEC) RenroraSession.getInstance().mINoticesUnreadCount--;
			else RenroraSession.getInstance().mINoticesUnreadCount = cpt;
			titlebarDisplayNoticesCpt();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A count of 0 hides the number and uses the grey icon; any other value shows it with the
	 * coloured icon. Layouts without these views throw inside the try, which is caught and
	 * printed.
	 */
	public void titlebarDisplayDmsCpt() {
		try {

			int cpt = RenroraSession.getInstance().mIDmsUnreadCount;
			if(cpt==0){
				tvTitleBarDmsCpt.setVisibility(View.INVISIBLE);
				ivTitleBarDmsCpt.setImageDrawable(getResources().getDrawable(R.drawable.ico_dm_gray));
			}
			else {
				tvTitleBarDmsCpt.setVisibility(View.VISIBLE);
				ivTitleBarDmsCpt.setImageDrawable(getResources().getDrawable(R.drawable.ico_dm));
			}
			tvTitleBarDmsCpt.setText(""+cpt);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void titlebarDisplayNoticesCpt() {
		try {
			int cpt = RenroraSession.getInstance().mINoticesUnreadCount;
			if(cpt==0){
				tvTitleBarNoticesCpt.setVisibility(View.INVISIBLE);
				ivTitleBarNoticesCpt.setImageDrawable(getResources().getDrawable(R.drawable.ico_notice_gray));
			}
			else {
				tvTitleBarNoticesCpt.setVisibility(View.VISIBLE);
				ivTitleBarNoticesCpt.setImageDrawable(getResources().getDrawable(R.drawable.ico_notice));
			}
			tvTitleBarNoticesCpt.setText(""+cpt);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the dm dialog once: a loading view, added to the list's parent, serves as the empty
	 * view, so a spinner shows while the list has no rows. Both headers are added before
	 * setAdapter, which older ListView versions require.
	 */
	public void createDialogDms(){
		View vMessageBar = View.inflate(RenroraActivity.this, R.layout.message_bar, null);
		TextView tvMessageBar = (TextView) vMessageBar.findViewById(R.id.tvMessageBar);
		tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_dms)));

		dialogDms = new Dialog(this);
		dialogDms.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater li = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
		View v = li.inflate(R.layout.dialog_dms, null, false);
		dialogDms.setContentView(v);
		// The key listener only clears the reopen flag and returns false, so the dialog still
		// handles back and closes.
		dialogDms.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if(dialogDms.isShowing()){
						RenroraSession.getInstance().mBlShowDialogDmsOnResume = false;
					}
				}
				return false;
			}
		});

		listViewDms = (ListView) dialogDms.findViewById(R.id.lvDms);
		View loading = li.inflate(R.layout.loading, null, false);
		((ViewGroup) listViewDms.getParent()).addView(loading);
		listViewDms.setEmptyView(loading);

		listViewDms.addHeaderView(vMessageBar);
		View vRefresh = View.inflate(RenroraActivity.this, R.layout.refresh, null);
		listViewDms.addHeaderView(vRefresh);

		Button btnRefresh = (Button) vRefresh.findViewById(R.id.btnMBRefresh);
		btnRefresh.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh forces a reload and then lets the adapter redraw whatever the session
				// list holds now.
				RenroraSession.getInstance().loadDms(true);
				if(dialogDmAdapter!=null){
					dialogDmAdapter.notifyDataSetChanged();
				}
			}
		});


		// The adapter is bound to the session's mDms list itself, so changes the session makes to
		// that list appear after notifyDataSetChanged.
		dialogDmAdapter = new DmAdapter(this, R.layout.dm_row, RenroraSession.getInstance().mDms, renrora, false, this);
		dialogDmAdapter.setInflater((LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		listViewDms.setAdapter(dialogDmAdapter);
	}

	/**
	 * Same structure as createDialogDms for notices, without the back-key listener.
	 */
	public void createDialogNotices(){

		View vMessageBar = View.inflate(RenroraActivity.this, R.layout.message_bar, null);
		TextView tvMessageBar = (TextView) vMessageBar.findViewById(R.id.tvMessageBar);
		tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_notifications)));
		dialogNotices = new Dialog(this);
		dialogNotices.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater li = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
		View v = li.inflate(R.layout.dialog_notices, null, false);
		dialogNotices.setContentView(v);
		listViewNotices = (ListView) dialogNotices.findViewById(R.id.lvNotices);
		View loading = li.inflate(R.layout.loading, null, false);
		((ViewGroup) listViewNotices.getParent()).addView(loading);
		listViewNotices.setEmptyView(loading);

		listViewNotices.addHeaderView(vMessageBar);
		View vRefresh = View.inflate(RenroraActivity.this, R.layout.refresh, null);
		listViewNotices.addHeaderView(vRefresh);
		Button btnRefresh = (Button) vRefresh.findViewById(R.id.btnMBRefresh);
		btnRefresh.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RenroraSession.getInstance().loadNotices(true);
				if(dialogNoticeAdapter!=null){
					dialogNoticeAdapter.notifyDataSetChanged();
				}
			}
		});

		dialogNoticeAdapter = new NoticeAdapter(this, R.layout.notice_row, RenroraSession.getInstance().mNotices, renrora, this);
		dialogNoticeAdapter.setInflater((LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		listViewNotices.setAdapter(dialogNoticeAdapter);
	}

	/**
	 * Needs a session; opens the dm index screen with CLEAR_TOP.
	 */
	public void onBtnDmsIndexClicked(View v) {
		Log.d(TAG, "onBtnDmsIndexClicked");
		if(checkSession()){
			Intent intent = new Intent( v.getContext(), DmsIndexListActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity(intent);
		}	
	}

	/**
	 * Unlike the notices dialog, it opens when a load is running or dms exist, and marks it to be
	 * reopened on resume; with no dms and nothing loading only a toast appears.
	 */
	public void displayDialogDms(){


		if(checkConnexion() && checkSession()){
			titlebarSetAndDisplayDmsCpt(0);
			try {
				CommonActivityHelper.setSessionParam(this, "dms_last_checked_at", String.valueOf(CommonHelper.time()));
				CommonActivityHelper.storeSession(this);
			}catch(Exception e){
				e.printStackTrace();
			}

			RenroraSession.getInstance().loadDms();
			if(dialogDmAdapter!=null){
				dialogDmAdapter.notifyDataSetChanged();
			}
			isDialogDms = true;

			if(dialogDms!=null){
				if(!RenroraSession.getInstance().mBlDmsLoading && RenroraSession.getInstance().mDms.size()<=0 ){
					Toast.makeText(this, getResources().getString(R.string.no_dms), Toast.LENGTH_LONG).show();
				}
				else {
					RenroraSession.getInstance().mBlShowDialogDmsOnResume = true;
					dialogDms.show();
					debug(" listViewDms.getCount()  = " + listViewDms.getCount()  );
					debug(" listViewDms.getChildCount()  = " + listViewDms.getChildCount()  );
					debug(" listViewDms.getChildCount()  = " + listViewDms.getHeight()  );
					debug(" RenroraSession.getInstance().mDms.size()  = " + RenroraSession.getInstance().mDms.size()  );
					Log.d(TAG, "dialogDmAdapter.getCount() " + dialogDmAdapter.getCount()  );
				}
			}
		}
	}

	public void onBtnMRRefreshClicked(View v){
		refreshDms();
	}

	/**
	 * Forces a reload of dms and redraws the dialog's adapter if it exists.
	 */
	public void refreshDms() {
		RenroraSession.getInstance().loadDms(true);
		if (dialogDmAdapter != null) {
			dialogDmAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Options menu resource inflated by onCreateOptionsMenu; subclasses may assign another one.
	 */
	protected int iMenu = R.menu.menu_tab;

	/**
	 * Opens the store page of the companion app in a new task and closes the menu.
	 */
	public void  onBtnDlRenroraAppClicked() { 
		Intent i = new Intent( Intent.ACTION_VIEW ); 	
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData( Uri.parse( "market://details?id=com.renrora.android.renrora9" )); 
		startActivity( i );
		dialogMenu.cancel();
	}
	/**
	 * Same pattern as onBtnUsersMeClicked for tab 1, casting to FriendsListActivity when that tab
	 * is already current.
	 */
	public void  onBtnFriendsClicked() { 
		Log.d(TAG, "onBtnFriendsClicked");
		RenroraTabActivity.selectSubtab = R.id.btnFriends;


		if(RenroraTabActivity.tabs.getCurrentTab()!=1){
			RenroraTabActivity.tabs.setCurrentTab(1);
		}
		else {
			try{
				FriendsListActivity fa = (FriendsListActivity)this;
				fa.onSubTabClicked(fa.btnFriends);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		dialogMenu.cancel();
	}

	/**
	 * The first entry reads block or unblock depending on whether the current user has blocked
	 * displayedUser; the entry index picks block toggle, flag or conversation removal. Each choice
	 * is checked for a session again when clicked.
	 */
	public void displayDialogUserOptions(){
		final CharSequence[] items = {
				getResources().getString( R.string.ub_opt_block ), 
				getResources().getString( R.string.ub_opt_flag ), 
				getResources().getString( R.string.ub_opt_remove_dms )
		};
		if(renrora.isSessionValid()){
			if(currentUser.hasBlocked(displayedUser.getId())){
				items[0] = getResources().getString( R.string.ub_opt_unblock );
			}
			else {
				items[0] = getResources().getString( R.string.ub_opt_block );
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( getResources().getString( R.string.ub_options ) );
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(checkSession()){
					switch(item){
					case 0:
						if(checkSession()){
							if(currentUser.hasBlocked(displayedUser.getId())){
								taskUsersBlockDestroy(displayedUser.getId());
							}
							else {
								taskUsersBlockCreate(displayedUser.getId());
							}
						}
						break;
					case 1:
						taskFlagsUserCreate(displayedUser.getId());
						break;
					case 2:
						taskDmsDestroyConv(displayedUser.getId());
						break;
					}
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Opens the profile screen for displayedUser; the user travels as the "user" extra and the
	 * bundle added after it is empty.
	 */
	public void btnUserbarClicked(View v) {
		if(displayedUser!=null){
			Intent intent = new Intent( this, UsersShowListActivity.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			Bundle bundle = new Bundle();
			// Starting new intent
			intent.putExtra("user", displayedUser);
			intent.putExtras(bundle);
			startActivity(intent);
		}	
	}

	/**
	 * Set by the interstitial paths; closeIfAsked finishes the activity when it is true.
	 */
	protected boolean mBlClose = false;

	protected boolean isDialogDms = false;
	protected boolean isDialogNotices = false;

	/**
	 * Only the first back press (repeat count 0) is handled. With blDetectBackButton a
	 * confirmation dialog consumes the key; otherwise the exit interstitial check runs and the
	 * default handler still processes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		debug("onKeyDown keyCode = " + keyCode +" event = " + event);

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if(blDetectBackButton){

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage( getResources().getString( R.string.exit_message ) );

				alert.setPositiveButton( getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						displayExitInterstitial();
					}
				});

				alert.setNegativeButton( getResources().getString( R.string.no ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();
			}
			else {
				displayExitInterstitialIfOk();
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Both exit paths skip interstitials with isOrangeMarket and fewer than 12 launches; this one
	 * always tries to show, the next goes through the counter check.
	 */
	public void displayExitInterstitial(){
		if(isOrangeMarket && startCount<12){
			//Pas d'inter si orange market
			debug("pas d'inter");
		}
		else {
			debug("InterstitialHandler.getInstance().display()");
			displayAdInterAndFinish();
		}
	}
	public void displayExitInterstitialIfOk(){
		if(isOrangeMarket && startCount<12){
			//Pas d'inter si orange market
			debug("pas d'inter");
		}
		else {
			debug("InterstitialHandler.getInstance().display()");
			displayAdInterAndFinishIfOk();
		}
	}
	public void onBtnItemsNewClicked(View v){
		startItemNewActivity();
	}

	public void authorizeAndPublishOnFacbook(final Item item){
		authorizeAndPublishOnFacbook(item, false);
	}
	/**
	 * Without a valid Facebook session it first authorizes with publish_stream, saves the session
	 * in SessionStore and the client, then publishes; on error or cancel only a log line is
	 * printed and nothing is posted.
	 */
	public void authorizeAndPublishOnFacbook(final Item item, final boolean closeWhenFinish){
		Toast.makeText(this, getResources().getString(R.string.fb_sharing), Toast.LENGTH_SHORT).show();
		if(!renrora.mFacebook.isSessionValid()){
			System.out.println("SESSION FACEBOOK INVALID, Autorisation en cours...");

			renrora.mFacebook.authorize(RenroraActivity.this, new String[] { "publish_stream" } , new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					System.out.println("onComplete");
					SessionStore.save(renrora.mFacebook, RenroraActivity.this);
					renrora.saveSession(RenroraActivity.this);
					publishOnFacebook(item, closeWhenFinish);
				}
				public void onFacebookError(FacebookError error) {
					System.out.println("onFacebookError " + error.getMessage() );
				}
				public void onError(DialogError e) {
					System.out.println("onError");
				}

				public void onCancel() {
					System.out.println("onCancel");
				}
			});
		}
		else {
			publishOnFacebook(item, closeWhenFinish);
		}
	}

	public void publishOnFacebook(final Item item){
		publishOnFacebook( item, false );
	}
	/**
	 * Builds the feed post parameters (message, short link, picture, name, description) and posts
	 * to me/feed on the UI thread; success shows a toast and, with closeWhenFinish, ends the
	 * activity with RESULT_OK.
	 */
	public void publishOnFacebook(final Item item, final boolean closeWhenFinish){
		Log.i("Facebook", "Publish On Facebook Start START");
		final Bundle fbParams = new Bundle();
		// Tracking parameters carrying the service's short name are appended to both links.
		String utms = "utm_source=android_official_"+renrora.getCurrentService().getShortAppName()+"&utm_medium=facebook&utm_campaign=item_full_facebook_btn";
		fbParams.putString("message", item.getTitle()+" - http://social-app.example/"+item.getId());

		String permalink = (item.getPermalink()+"?"+utms);
		String shortLink = ("http://short-link.example/"+item.getId()+"?"+utms);
		Log.d(TAG, "LINK =  " + permalink);
		Log.d(TAG, "LINK =  " + shortLink);
		fbParams.putString("link", shortLink);

		String domain = renrora.getCurrentService().getDomain().toLowerCase();

		String serviceId = getResources().getString(R.string.service_id);
		String picture = item.getImageMediumUrl();

		// Items without a medium image fall back to a service icon path built from the lower-cased
		// domain and the service_id resource.
		if(picture==null || picture.equals("")){
			picture = "http://media-host.example/"+domain+"/"+serviceId+"/icons-mobile_round_72.png";
		}

		fbParams.putString("picture", picture);
		// The fb_name format receives the service's item name and the author's login.
		fbParams.putString("name", String.format(getResources().getString(R.string.fb_name), renrora.getCurrentService().getItemName(), item.getUser().getLogin()) );
		getResources().getString(R.string.app_name);

		ApiHelpers.getPackageName(this.getClass().getName());

		fbParams.putString("description", getResources().getString(R.string.fb_share_description));

		Log.i("Facebook", "Publish On Facebook END");
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					String ret = renrora.mFacebook.request("me/feed", fbParams, "POST");
					Log.d(TAG, ret);
					Toast.makeText(RenroraActivity.this, getResources().getString(R.string.fb_shared), Toast.LENGTH_SHORT).show();
					if(closeWhenFinish) closeActivity();
				} catch (Exception e) {
					Toast.makeText(RenroraActivity.this, getResources().getString(R.string.fb_error) + e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A caller that started this screen for result gets RESULT_OK; for CODE, onActivityResult then
	 * calls refresh.
	 */
	public void closeActivity(){
		setResult( RESULT_OK ); //Resulta code = -1
		finish();
	}

	/**
	 * Recomputes the type flags for the new service before subclasses reload through refresh.
	 */
	public void onServiceChanged(){
		getServiceType();
		refresh();
	}
	/**
	 * Hook called right after taskItemsIndex starts its request.
	 */
	public void onItemsIndexLoading(){

	}
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {  
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(iMenu, menu);    
		return true;  
	}

	/**
	 * Needs a session; started for result so a successful creation triggers refresh.
	 */
	public void startItemNewActivity(){
		if(checkSession()){
			Intent intent = new Intent(this, ItemsNewActivity.class);
			startActivityForResult(intent, CODE);
		}
	}

	/**
	 * The plus entry opens the website when isOrangeMarket is set and a store search otherwise;
	 * remove_cache runs the cache removal on BackgroundTaskWork, which toasts when done.
	 */
	@Override	
	public boolean onOptionsItemSelected(MenuItem menuItem) {	
		int itemId = menuItem.getItemId();
		if(itemId == R.id.new_item){
			startItemNewActivity();
			return true;	
		}
		else if(itemId == R.id.search){
			Intent intent = new Intent(this, SearchListActivity.class);
			startActivity(intent);
			return true;	
		}
		else if(itemId == R.id.plus){
			Intent i = new Intent( Intent.ACTION_VIEW ); 	
			if(isOrangeMarket){
				i.setData( Uri.parse( "http://www.social-app.example" )); 
			}
			else {
				i.setData(Uri.parse( "market://search?q=Renrora")); 
			}
			startActivity( i );
			return true;
		}
		else if(itemId == R.id.refresh){
			refresh();
			return true;
		}
		else if(itemId == R.id.create_shortcut){
			if(ActivityHelper.createShortcut(this)){
				Toast.makeText(getBaseContext(), getResources().getString(R.string.shortcut_created), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.shortcut_error), Toast.LENGTH_LONG).show();
			}
			return true;
		}
		else if(itemId == R.id.remove_cache){
			Log.d(TAG, "START BackgroundTaskWork WORK_REMOVE_CACHE_DIR");
			new BackgroundTaskWork().execute(BackgroundTaskWork.WORK_REMOVE_CACHE_DIR);
			return true;
		}
		else {
			return super.onOptionsItemSelected(menuItem);	
		}
	} 

	/**
	 * Hook for subclasses to reload their data; empty here.
	 */
	public void refresh(){}

	/**
	 * The four flags are exclusive; a type outside quote, magic, link and picture leaves them all
	 * false.
	 */
	public void getServiceType(){
		type = renrora.getCurrentService().getType();
		isQuote = type.equals("quote");
		isMagic = type.equals("magic");
		isLink = type.equals("link");
		isPicture = type.equals("picture");
	}
	/**
	 * Same derivation for a given service, without changing the client's current service.
	 */
	public void getServiceType(Service service){		
		type = service.getType();
		isQuote = type.equals("quote");
		isMagic = type.equals("magic");
		isLink = type.equals("link");
		isPicture = type.equals("picture");
	}
	/**
	 * Order matters: the current user's auth is kept in lastCurrentUserAuth, and the server
	 * registration removal is built while the session is still valid, before clearSession. The
	 * device is then unregistered locally.
	 */
	public void sessionsDestroy(){
		if(renrora.isSessionValid()) RenroraTabActivity.lastCurrentUserAuth = renrora.getCurrentUser().getAuth();
		if(renrora.isSessionValid() && GCMRegistrar.isRegisteredOnServer(this)) taskRegistrationsDestroy(GCMRegistrar.getRegistrationId(this));
		renrora.clearSession(this);
		RenroraSession.getInstance().clear();
		gcmUnregistering();
	}

	/**
	 * Shows the menu built in onResume; dialogMenu must already exist.
	 */
	public void dialogServices(){
		if(isMashup){
			Renrora.SERVICES.keys();
			final CharSequence[] items = new CharSequence[Renrora.SERVICES.size()-1];
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		}
		dialogMenu.show();
	}
	/**
	 * The users list screen gets its host, resource path and header message as extras, plus the
	 * locale bundle.
	 */
	protected void startActivityUsersConnected(){
		Intent intent = new Intent(this, UsersIndexListActivity.class);
		Bundle bundle = new Bundle();

		addLocale(bundle);

		intent.putExtra("host", "www.social-app.example");
		intent.putExtra("resource", "/api/users.xml");
		intent.putExtra("message", getResources().getString(R.string.connected_members));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void startActivityUsersSearch(){
		Intent intent = new Intent(this, UsersSearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Persists the id, which onCreate restores for mashup builds, updates the title bar and
	 * lastServiceId so onResume sees no pending change, then reloads through onServiceChanged.
	 */
	protected void changeService(Service s){
		ActivityHelper.addPreference(RenroraActivity.this, "settings", "current_service_id", String.valueOf(s.getId()));
		renrora.setServiceById(s.getId());
		ivTitleBarIcon.setImageDrawable(getResources().getDrawable(s.getPicto()));
		tvTitleBarTitle.setText(ApiHelpers.humanize(s.getCodeAppName()));
		lastServiceId = s.getId();
		onServiceChanged();
	}

	/**
	 * Asks for the comment text; the trimmed text is passed on even when empty.
	 */
	protected void dialogCommentsCreate(final Item item){
		if(checkSession()){

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			alert.setView(input);
			alert.setPositiveButton(getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String body = input.getText().toString().trim();
					taskCommentsCreate(item, body);
				}
			});
			alert.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
	}

	/**
	 * Hook returning the items request; with null, BackgroundTask returns no response and
	 * postExecuteTask shows the network error toast.
	 */
	public Http getRequest(){
		return null;
	}

	/**
	 * Code 1 routes the response to postExecuteItemsIndex.
	 */
	protected void taskItemsIndex(){
		if(checkConnexion()){
			Http http = getRequest();
			new BackgroundTask().execute(1, http);
			onItemsIndexLoading();
		}
	}

	/**
	 * itemCurrent is stored before the checks; the delete travels as POST with _method=delete, and
	 * code 4 lets postExecuteItemsDestroy remove that item from the shared lists.
	 */
	protected void taskItemsDestroy(final Item item){
		itemCurrent = item;
		if(checkConnexion() && checkSession()){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString( R.string.remove_item_confirm ))
			.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.removing), Toast.LENGTH_SHORT ).show();

					Bundle params = new Bundle();
					addLocale(params);
					params.putString("_method", "delete");

					Http http = new Http( "POST", "http://www.social-app.example" + Renrora.getUriItem(itemCurrent.getId()), params, renrora.getCurrentUser().getAuth() );
					new BackgroundTask().execute(4, http);

				}
			})
			.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Code 30; the "following" toast appears before the response, and the result toast comes later
	 * from postExecuteFollowsCreate.
	 */
	protected void taskFollowsCreate(final String userId){
		if(checkConnexion() && checkSession()){
			Log.i(TAG, "taskFollowsCreate");
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("followed_user_id", userId);
			Http http = new Http( "POST", "http://www.social-app.example/api/follows.xml", params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(30, http);
			Toast.makeText(this, getResources().getString(R.string.following), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flags a user after confirmation with the fixed reason value; code 60.
	 */
	protected void taskFlagsUserCreate(final String userId){
		if(checkConnexion() && checkSession()){
			if(userId!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString( R.string.flag_confirm ))
				.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "taskFlagsUserCreate");
						Bundle params = new Bundle();
						addLocale(params);
						params.putString("flag", "reason1");
						params.putString("user_id", userId);
						Http http = new Http( "POST", "http://www.social-app.example/api/flags.xml", params, renrora.getCurrentUser().getAuth() );
						new BackgroundTask().execute(60, http);
						Toast.makeText(RenroraActivity.this, getResources().getString(R.string.flagging), Toast.LENGTH_SHORT).show();

					}
				})
				.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Only mobile_id is sent, and only when non-empty; the PUT travels as POST with _method=put,
	 * code 73.
	 */
	protected void taskUsersUpdate(User updatedUserInfos){
		if(checkConnexion() && checkSession() && updatedUserInfos!=null){
			Log.d(TAG, "taskUsersUpdate");

			Bundle params = new Bundle();
			addLocale(params);

			if(updatedUserInfos.getMobileId() != null && updatedUserInfos.getMobileId().length()>0) params.putString("mobile_id", updatedUserInfos.getMobileId());
			params.putString( "_method", "put" );

			Http http = new Http( "POST", "http://www.social-app.example" + renrora.getUriCurrentUser(), params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(73, http);
		}
	}

	/**
	 * Sent over https with old and new password; code 75, whose handler only returns false.
	 */
	protected void taskUsersUpdatePassword(User updatedUserInfos, String oldPass, String newPass){
		if(checkConnexion() && checkSession() && updatedUserInfos!=null){
			Log.d(TAG, "taskUsersUpdatePassword");

			Bundle params = new Bundle();
			addLocale(params);
			params.putString("old_password", oldPass);
			params.putString("password", newPass);
			params.putString( "_method", "put" );

			Http http = new Http( "POST", "https://www.social-app.example" + renrora.getUriCurrentUser(), params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(75, http);
		}
	}

	/**
	 * Blocks after confirmation; user_ids carries the single id, code 70.
	 */
	protected void taskUsersBlockCreate(final String userId){
		if(checkConnexion() && checkSession()){
			if(userId!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString( R.string.block_confirm ))
				.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "taskUsersBlockCreate");
						Bundle params = new Bundle();
						addLocale(params);
						params.putString("user_ids", userId);
						Http http = new Http( "POST", "http://www.social-app.example" + renrora.getUriCurrentUserBlock(), params, renrora.getCurrentUser().getAuth() );
						new BackgroundTask().execute(70, http);
						Toast.makeText(RenroraActivity.this, getResources().getString(R.string.blocking_member), Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Unblocking is the same call with remove=true, code 71; the resource is also stored on the
	 * client.
	 */
	protected void taskUsersBlockDestroy(final String userId){
		if(checkConnexion() && checkSession()){
			if(userId!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString( R.string.unblock_confirm ))
				.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "taskUsersBlockDestroy");
						Bundle params = new Bundle();
						addLocale(params);
						renrora.setResource( renrora.getUriCurrentUserBlock() );
						params.putString("user_ids", userId);
						params.putString("remove", "true");

						Http http = new Http( "POST", "http://www.social-app.example" + renrora.getUriCurrentUserBlock(), params, renrora.getCurrentUser().getAuth() );
						new BackgroundTask().execute(71, http);
						Toast.makeText( RenroraActivity.this, getResources().getString(R.string.unblocking_member), Toast.LENGTH_SHORT).show();

					}
				})
				.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Two confirmations: the first dialog's yes opens the second, built beforehand, whose yes
	 * sends the account delete with code 76. No connection or session check runs here.
	 */
	protected void taskUsersDestroy(final User user){

		final AlertDialog adSure;

		AlertDialog.Builder adbSure = new AlertDialog.Builder(RenroraActivity.this);
		adbSure.setTitle(getResources().getString( R.string.user_destroy_sure_confirm ));
		adbSure.setMessage( getResources().getString( R.string.user_destroy_sure_message ));
		adbSure.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		adbSure.setPositiveButton(getResources().getString( R.string.user_destroy_sure_yes ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
				Log.d(TAG, "taskUsersDestroy !");
				Bundle params = new Bundle();
				addLocale(params);
				renrora.setResource( renrora.getUriCurrentUser() );

				params.putString("_method", "delete");
				Http http = new Http( "POST", "http://www.social-app.example" + renrora.getUriCurrentUser(), params, renrora.getCurrentUser().getAuth() );
				new BackgroundTask().execute(76, http);
			}
		});

		adSure = adbSure.create();

		AlertDialog.Builder adbConfirm = new AlertDialog.Builder(RenroraActivity.this);
		adbConfirm.setTitle(getResources().getString( R.string.user_destroy ));
		adbConfirm.setMessage(getResources().getString( R.string.user_destroy_confirm ))
		.setNegativeButton( getResources().getString( R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setPositiveButton( getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d(TAG, "onBtnUsersDestroyClicked OK clicked");
				adSure.show();
			}
		});

		AlertDialog adConfirm = adbConfirm.create();
		adConfirm.show();
	}

	/**
	 * Needs a connection and a non-empty email; no auth is sent, code 74.
	 */
	protected void taskUsersForgotPassword(String email){
		if( checkConnexion() && (email!=null && email.length()>0) ){
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("email", email);
			Http http = new Http( "POST", "http://www.social-app.example/api/users/forgot_password_clear.xml", params, null);
			new BackgroundTask().execute(74, http);
			Toast.makeText(this, getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flags an item after confirmation; code 61.
	 */
	protected void taskFlagsItemCreate(final Item item){
		if(checkConnexion() && checkSession() && item!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString( R.string.flag_item_confirm ))
			.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.i(TAG, "taskFlagsUserCreate");
					Bundle params = new Bundle();
					addLocale(params);
					params.putString("flag", "reason1");
					params.putString("item_id", item.getId());
					Http http = new Http( "POST", "http://www.social-app.example/api/flags.xml", params, renrora.getCurrentUser().getAuth() );
					new BackgroundTask().execute(61, http);
					Toast.makeText(RenroraActivity.this, getResources().getString(R.string.flagging_item), Toast.LENGTH_SHORT).show();

				}
			})
			.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Sends currentVote for the item; code 20.
	 */
	protected void taskVotesCreate(Item item){
		if(checkConnexion() && checkSession()){
			Log.i(getClass().getName(), "Process Vote Task!!");

			Bundle params = new Bundle();
			addLocale(params);
			params.putString("item_id", item.getId());
			params.putString("vote", currentVote);
			Http http = new Http( "POST", "http://www.social-app.example/api/votes.xml", params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(20, http);

		}
	}

	//AlertDialog, clic oui, process
	protected void taskJadoresCreate(final String item_id ){
		taskJadoresCreate(item_id, null, null);
	}
	/**
	 * data and sig are added only when given; the no-argument overload sends neither. Code 25.
	 */
	protected void taskJadoresCreate(final String item_id, final String data, final String sig){
		if(checkConnexion() && checkSession()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString( R.string.love_confirm ))
			.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.i(getClass().getName(), "Process Jadore Task!!");
					Bundle params = new Bundle();
					addLocale(params);
					params.putString("item_id", item_id);
					if(data!=null) params.putString("data", data);
					if(sig!=null) params.putString("sig", sig);
					Http http = new Http( "POST", "http://www.social-app.example/api/jadores.xml", params, renrora.getCurrentUser().getAuth() );
					new BackgroundTask().execute(25, http);
				}
			})
			.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	//AlertDialog, clic oui, process
	protected void taskStarsCreate(){
		taskStarsCreate(null, null);
	}
	/**
	 * The "empty" parameter is always sent; data and sig only when given. Code 101.
	 */
	protected void taskStarsCreate(final String data, final String sig){
		if(checkConnexion() && checkSession()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString( R.string.confirm  ))
			.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.i(getClass().getName(), "Process Stars#create Task!!");
					Bundle params = new Bundle();
					addLocale(params);
					params.putString("empty", "data");
					if(data!=null) params.putString("data", data);
					if(sig!=null) params.putString("sig", sig);
					Http http = new Http( "POST", "http://www.social-app.example/api/stars.xml", params, renrora.getCurrentUser().getAuth() );
					new BackgroundTask().execute(101, http);
				}
			})
			.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Sends the credit amount with optional data and sig; code 77.
	 */
	protected void taskUsersAddCredits(String credits, String data, String sig){
		if(checkConnexion() && checkSession()){
			debug("Process taskUsersAddCredits");
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("credits", credits);
			if(data!=null) params.putString("data", data);
			if(sig!=null) params.putString("sig", sig);
			Http http = new Http( "POST", "http://www.social-app.example" + renrora.getUriCurrentUserAddCredits(), params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(77, http);
		}	
	}

	/**
	 * Checks the session without the toast of checkSession, since it is called without user
	 * action; code 120.
	 */
	protected void taskRegistrationsCreate(String registrationId){
		if(checkConnexion() && renrora.isSessionValid()){
			debug("Process taskRegistrationsCreate");
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("registration_id", registrationId);
			//Utilisation de l'API pour creer la registration
			Http http = new Http( "POST", "http://www.social-app.example/api/registrations.xml", params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(120, http);
		}	
	}

	/**
	 * Removes the registration by id; code 121. sessionsDestroy calls it before clearing the
	 * session.
	 */
	protected void taskRegistrationsDestroy(String registrationId){
		if(checkConnexion() && checkSession()){
			debug("Process taskRegistrationsDestroy");
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("registration_id", registrationId);
			Http http = new Http( "POST", "http://www.social-app.example/api/registrations/destroy_by_registration_id.xml", params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(121, http);
		}	
	}

	/**
	 * Code 11; the sending toast uses the application context.
	 */
	protected void taskCommentsCreate(Item item, String body){
		if(checkConnexion() && checkSession()){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
			Log.i(TAG, "taskCommentsCreate");
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("item_id", item.getId());
			params.putString("body", body);
			Http http = new Http( "POST", "http://www.social-app.example/api/comments.xml", params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(11, http);
		}
	}

	/**
	 * commentCurrent is kept for the delete URL built when the user confirms; code 12.
	 */
	protected void taskCommentsDestroy(final Comment comment) {
		commentCurrent = comment;
		if(checkConnexion() && checkSession()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString( R.string.destroy_confirm ))
			.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Toast.makeText(getBaseContext(), getResources().getString( R.string.removing ), Toast.LENGTH_SHORT).show();
					Bundle params = new Bundle();
					addLocale(params);
					params.putString("_method", "delete");

					Http http = new Http( "POST", "http://www.social-app.example"+renrora.getUriComment(commentCurrent.getId()), params, renrora.getCurrentUser().getAuth() );
					new BackgroundTask().execute(12, http);
				}
			})
			.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void taskCommentsIndex(Item item) {
		taskCommentsIndex(item.getId());
	}

	/**
	 * GET without auth, oldest first; code 10.
	 */
	public void taskCommentsIndex(String itemId) {
		if(checkConnexion()){
		Bundle params = new Bundle();
		addLocale(params);
		params.putString("item_id", itemId);
		params.putString("sort", "date_asc");
		Http http = new Http( "GET", "http://www.social-app.example/api/comments.xml", params, null);
		new BackgroundTask().execute(10, http);
		}
	}

	/**
	 * Stores the id for postExecuteFollowsDestroy before sending; code 31.
	 */
	protected void taskFollowsDestroy(String userId){
		if(checkConnexion() && checkSession()){
			strUserUnfollowedId = userId;
			Log.i(TAG, "taskFollowsDestroy");
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("_method", "delete");
			Http http = new Http( "POST", "http://www.social-app.example"+renrora.getUriFollow(userId), params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(31, http);
			Toast.makeText(this, getResources().getString(R.string.unfollowing), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs without connection or session checks; mashup builds use the shared host and others the
	 * service's host. Code 50.
	 */
	public void taskNoticesIndex() {

		Bundle params = new Bundle();
		addLocale(params);
		params.putString("per_page", "40");
		params.putString("page", String.valueOf(currentPageNotices));

		Http http = new Http( "GET", "https://" + (isMashup?"www.social-app.example":renrora.getCurrentService().getHost())+"/api/notices.xml", params,  renrora.getCurrentUser().getAuth() );
		new BackgroundTask().execute(50, http);
	}

	/**
	 * Returns false when the connection or session check fails and no request was started.
	 */
	public boolean taskDmsIndex(){
		boolean result = true;
		if(checkConnexion() && checkSession()){
			Bundle params = new Bundle();
			addLocale(params);
			Http http = new Http( "GET", "http://www.social-app.example/api/dms.xml", params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(40, http);
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Lists the conversation with one user, newest first; the params are also stored on the
	 * client. Code 40, shared with taskDmsIndex.
	 */
	public void taskDmsIndexWith(String withUserId){
		if(checkConnexion() && checkSession() && withUserId!=null){
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("with", withUserId);
			params.putString("sort", "desc");
			renrora.setParams(params);
			Http http = new Http( "GET", "http://www.social-app.example/api/dms.xml", params, renrora.getCurrentUser().getAuth() );
			new BackgroundTask().execute(40, http);
		}
	}

	/**
	 * Plain GET with no params or auth; code 100.
	 */
	public void taskStarsIndex(){
		if(checkConnexion()){
			Http http = new Http();
			http.init("GET", "http://www.social-app.example/api/stars.xml", null, null);
			new BackgroundTask().execute(100, http);
		}
	}
	
	/**
	 * Asks for promos for android devices; code 110.
	 */
	public void taskPromosIndex(){
		if(checkConnexion()){
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("target_devices", "android");
			Http http = new Http("GET", "http://www.social-app.example/api/promos.xml", params, null);
			new BackgroundTask().execute(110, http);
		}
	}

	/**
	 * dmCurrent is kept for the delete URL; code 42.
	 */
	protected void taskDmsDestroy(final Dm dm){
		dmCurrent = dm;
		if(checkConnexion() && checkSession()){
			if(dm!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString( R.string.destroy_confirm ))
				.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(getBaseContext(), getResources().getString( R.string.removing ), Toast.LENGTH_SHORT).show();
						Bundle params = new Bundle();
						addLocale(params);
						params.putString("_method", "delete");
						Http http = new Http( "POST", "http://www.social-app.example"+renrora.getUriDm(dmCurrent.getId()), params, renrora.getCurrentUser().getAuth() );
						new BackgroundTask().execute(42, http);
					}
				})
				.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Deletes the whole conversation with one user; code 43.
	 */
	protected void taskDmsDestroyConv(final String with){
		if(checkConnexion() && checkSession()){
			if(with!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString( R.string.remove_dms_confirm ))
				.setPositiveButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(getBaseContext(), getResources().getString( R.string.removing ), Toast.LENGTH_SHORT).show();
						Bundle params = new Bundle();
						addLocale(params);
						params.putString("_method", "delete");
						params.putString("with", with);
						Http http = new Http( "POST", "http://www.social-app.example/api/dms/destroy_conv.xml", params, renrora.getCurrentUser().getAuth() );
						new BackgroundTask().execute(43, http);
					}
				})
				.setNegativeButton(getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/*************************
	 * Interne methods 
	 ************************/

	protected class BackgroundTaskWork extends AsyncTask<Integer, Void, String> {
		private int taskType;
		public final static int WORK_CHECK_CACHE_DIR = 1;
		public final static int WORK_REMOVE_CACHE_DIR = 2;

		@Override
		protected String doInBackground(Integer... params) {
			taskType = params[0];
			switch(taskType){
			case WORK_CHECK_CACHE_DIR:
				ActivityHelper.checkRenroraCacheDir();
				break;
			case WORK_REMOVE_CACHE_DIR:
				ActivityHelper.removeRenroraCacheDir();
				break;
			}
			return "ok";
		}
		@Override
		protected void onPostExecute(String reponse) {
			RenroraActivity.this.postExecuteTaskWork( taskType, reponse );
		}
	}
	
	/**
	 * Fetches the service's ad XML from getPubEGSMedia; returns "" when there is no URL or any
	 * step throws, which postExecuteTaskPub treats as no ad.
	 */
	protected class BackgroundTaskPub extends AsyncTask<Void, Void, String> {
		// result == ""   pas de pub
		// result == xml  si pub
		@Override
		protected String doInBackground(Void... params) {
			String s = "";
			try {
				Renrora renrora = getRenrora();
				Service service = renrora.getCurrentService();

				if(service!=null){
					String url = service.getPubEGSMedia();
					if(url!=null && url.length()>0){
						HttpResponse httpResponse = new Http().get( url, null, null );
						RenroraResponse wresponse = new RenroraResponse(httpResponse);
						InputStream is =  wresponse.getInputStream();  
						s = ApiHelpers.inputStreamToString(is);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			RenroraActivity.this.postExecuteTaskPub(result);
		}
	}
	
	/**
	 * Generic API task: params[0] is the Integer code and params[1] the Http request. The request
	 * runs and is parsed on the background thread, and the code is kept for onPostExecute.
	 */
	protected class BackgroundTask extends AsyncTask<Object, Void, RenroraResponse> {

		private int taskType;

		private Http httpRequest;

		@Override
		protected RenroraResponse doInBackground(Object... params) {
			debug( "BackgroundTask.doInBackground();" );
			taskType = (Integer)params[0];
			httpRequest = (Http)params[1];		
			RenroraResponse wresponse = null;

			if(httpRequest!=null){
				HttpResponse httpResponse = httpRequest.execute();
				if(httpResponse!=null){
					wresponse = new RenroraResponse(httpResponse);
					if(wresponse!=null){
						debug ( "wresponse.parse();" );
						wresponse.parse();
					}
				}
			}
			else {
				debug( "BackgroundTask httpRequest is null !!!" );
			}

			// Null when the request is null or execution returns no response; postExecuteTask
			// turns that into the network error toast.
			return wresponse;
		}

		@Override
		protected void onPostExecute(RenroraResponse result) {
			postExecuteTask(taskType, result);
		}
	}

	/**
	 * Shows the parsed ad in vgAd; an empty result or ad falls back to a Swelen banner chosen by
	 * the same slot rule as displayAdSwelen. Returns the Pub even when it is empty.
	 */
	public Pub postExecuteTaskPub(String result){
		Log.d(TAG, "postExecuteTaskPub");

		Pub pub = new Pub();
		if(result!=null && result.length()>0){
			pub.parse(result);
		}
		else {
			Log.d(TAG, "Pub EGSMedia : Probleme \u00e0 la r\u00e9cup\u00e9ration du XML");
		}
		
		if(vgAd!=null){
			ActivityHelper.removeAd(vgAd);
			if(!pub.isEmpty()){
				ActivityHelper.addPub(RenroraActivity.this, vgAd, ViewGroup.LayoutParams.MATCH_PARENT, pub);
			}
			else {
				Log.d(TAG, "Pas de pub EGS Media");

				String slot;

				if(isTestMode){
					slot = "fixed-320x50-test";
				}
				else if(isMashup){
					slot = getResources().getString(R.string.swelen_slot_id);
				}
				else {
					slot = renrora.getCurrentService().getPubSwelenSlotId();
				}

				Log.d(TAG, "Swelen Slot id = " + slot);
				swelenAdView = new SwelenAdView(this, slot);
				swelenAdView.setAdListener(this);
				if(swelenAdView.getParent() == null) vgAd.addView(swelenAdView);

			}
		}
		else {
			Log.d(TAG, "ERROR :  vgAd == null ! ...");
		}
		return pub;
	}

	/**
	 * Only cache removal gives feedback, a toast.
	 */
	public void postExecuteTaskWork(int task, String result){

		switch(task){
		case BackgroundTaskWork.WORK_CHECK_CACHE_DIR:
			break;
		case BackgroundTaskWork.WORK_REMOVE_CACHE_DIR:
			Toast.makeText(RenroraActivity.this, getResources().getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
			break;
		}
		
		Log.d(TAG, "postExecuteTaskWork" );
	}

	/**
	 * Maps each task code to its handler, for example 30 to postExecuteFollowsCreate and 121 to
	 * postExecuteRegistrationsDestroy. A null response shows the network error toast and no
	 * handler runs, and unknown codes are logged.
	 */
	public void postExecuteTask(int task, RenroraResponse response){
		if(response!=null){
			switch(task){
			case 1:
				postExecuteItemsIndex(response);
				break;
			case 2:
				postExecuteItemsShow(response);
				break;
			case 3:
				postExecuteItemsCreate(response);
				break;
			case 4:
				postExecuteItemsDestroy(response);
				break;
			case 10:
				postExecuteCommentsIndex(response);
				break;
			case 11:
				postExecuteCommentsCreate(response);
				break;
			case 12:
				postExecuteCommentsDestroy(response);
				break;
			case 20:
				postExecuteVotesCreate(response);
				break;
			case 25:
				postExecuteJadoresCreate(response);
				break;
			case 30:
				postExecuteFollowsCreate(response);
				break;
			case 31:
				postExecuteFollowsDestroy(response);
				break;
			case 40:
				postExecuteDmsIndex(response);
				break;
			case 41:
				postExecuteDmsCreate(response);
				break;
			case 42:
				postExecuteDmsDestroy(response);
				break;
			case 43:
				postExecuteDmsDestroyConv(response);
				break;
			case 50:
				postExecuteNoticesIndex(response);
				break;
			case 51:
				postExecuteMentionsIndex(response);
				break;
			case 60:
				postExecuteFlagsUserCreate(response);
				break;
			case 61:
				postExecuteFlagsItemCreate(response);
				break;
			case 70:
				postExecuteUsersBlockCreate(response);
				break;
			case 71:
				postExecuteUsersBlockDestroy(response);
				break;
			case 72:
				postExecuteUsersIndex(response);
				break;
			case 73:
				postExecuteUsersUpdate(response);
				break;
			case 74:
				postExecuteUsersForgotPassword(response);
				break;
			case 75:
				postExecuteUsersUpdatePassword(response);
				break;
			case 76:
				postExecuteUsersDestroy(response);
				break;
			case 77:
				postExecuteUsersAddCredits(response);
				break;
			case 100:
				postExecuteStarsIndex(response);
				break;
			case 101:
				postExecuteStarsCreate(response);
				break;
			case 110:
				postExecutePromosIndex(response);
				break;
			case 120:
				postExecuteRegistrationsCreate(response);
				break;
			case 121:
				postExecuteRegistrationsDestroy(response);
				break;
			default:
				Log.i("RenroraActivity.backgroundTaskPostExecute","Task "+task+" unknowed");
				break;
			}
		}
		else {
			Toast.makeText(getBaseContext(), getResources().getString( R.string.network_error ), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Empty hooks for subclasses, like the other empty postExecute methods below.
	 */
	public void postExecuteItemsIndex(RenroraResponse response){
	}

	public boolean postExecuteUsersIndex(RenroraResponse response){
		boolean result = true;
		return result;
	}

	/**
	 * Fails when the status is not "200" or any error text exists; status "404" shows
	 * item_not_found, and any other failure shows the server's message.
	 */
	public boolean postExecuteItemsShow(RenroraResponse response){
		boolean result = true;

		String status = response.getStatus();

		String errorMessage = response.getErrorsMessagesString();
		Log.i("RenroraActivity", errorMessage);

		if(!status.equals("200") || !errorMessage.equals("")){
			if(status.equals("404")){
				Toast.makeText(this, getResources().getString(R.string.item_not_found), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
			result = false;
		}
		return result;
	}
	/**
	 * Only with an empty error text is itemCurrent removed from the top, friends and search lists
	 * and the message replaced by "removed"; otherwise the server's text is shown.
	 */
	public void postExecuteItemsDestroy(RenroraResponse response){
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage!=null && errorMessage.equals("")){
			RenroraTabActivity.topItems.remove(itemCurrent);
			RenroraTabActivity.friendsItems.remove(itemCurrent);
			RenroraTabActivity.searchItems.remove(itemCurrent);
			errorMessage = getResources().getString( R.string.removed );
		}

		Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
	}

	public void postExecuteItemsCreate(RenroraResponse response){

		String errorMessage = response.getErrorsMessagesString();
		Log.i("RenroraActivity", errorMessage);
		if(errorMessage.equals("")){
			Toast.makeText(RenroraActivity.this, getResources().getString(R.string.sent), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(RenroraActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	public void postExecuteDmsIndex(RenroraResponse response){
	}
	public void postExecuteDmsCreate(RenroraResponse response){
	}

	/**
	 * Returns true and toasts success when the server reports no errors; otherwise returns false
	 * and shows its message.
	 */
	public boolean postExecuteDmsDestroy(RenroraResponse response){
		boolean result = true;
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			Toast.makeText(getBaseContext(), getResources().getString( R.string.dm_destroyed ), Toast.LENGTH_SHORT).show();
		}
		else {
			result = false;	
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * On success resets mBlDmsSync, the same flag displayDm resets when a new message arrives.
	 */
	public boolean postExecuteDmsDestroyConv(RenroraResponse response){
		boolean result = true;
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			RenroraSession.getInstance().mBlDmsSync = false;
			Toast.makeText(getBaseContext(), getResources().getString( R.string.dms_destroyed ), Toast.LENGTH_SHORT).show();
		}
		else {
			result = false;	
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
		return result;
	}

	public void postExecuteMentionsIndex(RenroraResponse response){
	}
	public void postExecuteNoticesIndex(RenroraResponse response){
	}
	public void postExecuteStarsIndex(RenroraResponse response) {
	}
	public void postExecutePromosIndex(RenroraResponse response) {
	}

	
	/**
	 * Success is only logged; errors are shown.
	 */
	public void postExecuteRegistrationsCreate(RenroraResponse response) {
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			debug("postExecuteRegistrationsCreate registration OK");	
		}
		else {
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	public void postExecuteRegistrationsDestroy(RenroraResponse response) {
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			debug("postExecuteRegistrationsDestroy destroy registration OK");	
		}
		else {
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	public void addStar(LinearLayout llRenroraStars2, Star star){
		addStar(llRenroraStars2, star, -1);
	}

	/**
	 * Inflates a star row, loads its avatar, tags the row with the star's user and listens for
	 * clicks; onClick opens the profile only if the row's id is rlRenroraRow. A pos of -1 appends.
	 */
	public void addStar(LinearLayout llRenroraStars2, Star star, int pos){

		View starRow = View.inflate(this, R.layout.star_row, null);

		TextView starLogin = (TextView) starRow.findViewById(R.id.tvStarRowLogin);
		ImageView starAvatar = (ImageView) starRow.findViewById(R.id.ivStarRowAvatar);

		starLogin.setText( star.getLogin() );
		starAvatar.setTag( star.getAvatarUrl() );

		RenroraTabActivity.getImageLoader( getBaseContext() ).DisplayImage(star.getAvatarUrl(), starAvatar);

		starRow.setTag( star.getUser() );
		starRow.setOnClickListener(this);

		if(pos>-1)llRenroraStars2.addView(starRow, pos );
		else llRenroraStars2.addView(starRow);
	}
	public void postExecuteCommentsIndex(RenroraResponse response){
	}

	public void postExecuteCommentsCreate(RenroraResponse response){
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			Toast.makeText(getBaseContext(), getResources().getString(R.string.comment_created), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * On success adds the followed user's id to the current user and saves the session. If the
	 * response holds no user, the toast text is empty and false is returned.
	 */
	public boolean postExecuteFollowsCreate(RenroraResponse response){


		boolean success = false;
		String errorMessage = response.getErrorsMessagesString();
		String message = "";

		if(errorMessage.equals("")){
			User followed_user = response.getFirstUser();
			if(followed_user!=null){
				message = getResources().getString(R.string.follow_created);
				renrora.getCurrentUser().addFollowing(followed_user.getId());
				renrora.saveSession(this);
				System.out.println("Followings: "+ renrora.getCurrentUser());
				success = true;
			}
			else {
				Log.i(TAG, "postExecuteFollowsCreate followed_user is null");
			}
		}
		else {
			message = errorMessage;
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		return success;
	}
	/**
	 * Only logs the returned user.
	 */
	public void postExecuteUsersUpdate(RenroraResponse response){
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			User user = response.getFirstUser();
			if(user!=null){
				Log.d(TAG, "User from xml : "+user);
			}
			else {
				Log.e(TAG, "postExecuteUsersUpdate user is null");
			}
		}
	}
	/**
	 * Judges success by status "200" alone and then clears both the client session and the
	 * RenroraSession; any other status shows destroy_error.
	 */
	public void postExecuteUsersDestroy(RenroraResponse response) {

		String message = getResources().getString(R.string.user_destroyed);

		if(response.getStatus().equals("200")){
			renrora.clearSession(this);
			RenroraSession.getInstance().clear();
		}
		else {
			message = getResources().getString(R.string.destroy_error);
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces the current user's blocked ids with the list the server returns and saves the
	 * session; unblocking below does the same.
	 */
	public boolean postExecuteUsersBlockCreate(RenroraResponse response){
		boolean success = false;
		String message = "";
		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			User user = response.getFirstUser();
			if(user!=null){
				message = getResources().getString(R.string.user_blocked);
				renrora.getCurrentUser().setBlockedIds(user.getBlockedIds());
				renrora.saveSession(this);
				Log.i(TAG, "Blockage: "+ renrora.getCurrentUser());
				success = true;
			}
			else {
				Log.i(TAG, "postExecuteUsersBlockCreate user is null");
			}
		}
		else {
			message = errorMessage;
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		return success;
	}
	public boolean postExecuteUsersBlockDestroy(RenroraResponse response){
		boolean success = false;

		String message = "";
		String errorMessage = response.getErrorsMessagesString();

		if(errorMessage.equals("")){
			User user = response.getFirstUser();
			if(user!=null){
				message = getResources().getString(R.string.user_unblocked);
				renrora.getCurrentUser().setBlockedIds(user.getBlockedIds());
				renrora.saveSession(this);
				success = true;
				Log.i(TAG, "Blockage: "+ renrora.getCurrentUser());
			}
			else {
				Log.i(TAG, "postExecuteUsersBlockDestroy user is null");
			}
		}
		else {
			message = errorMessage;
		}

		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		return success;
	}

	/**
	 * Always returns false and shows nothing.
	 */
	public boolean postExecuteUsersUpdatePassword(RenroraResponse response){
		boolean success = false;

		return success;
	}

	/**
	 * On success shows both a dialog and a toast.
	 */
	public boolean postExecuteUsersForgotPassword(RenroraResponse response){
		boolean success = false;
		String errorMessage = response.getErrorsMessagesString();
		String message;
		if(errorMessage.equals("")){
			message = getResources().getString(R.string.email_sent);
			success = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(RenroraActivity.this);
			builder.setMessage(getResources().getString( R.string.email_sent_message ))
			.setNegativeButton(getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			message = errorMessage;
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		return success;
	}
	/**
	 * Shows flag_created or the server's error text; the item variant below also logs the
	 * response.
	 */
	public void postExecuteFlagsUserCreate(RenroraResponse response){

		String message;

		String errorMessage = response.getErrorsMessagesString();
		if(errorMessage.equals("")){
			message = getResources().getString(R.string.flag_created);
		}
		else {
			message = errorMessage;
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}
	public void postExecuteFlagsItemCreate(RenroraResponse response){
		String message;

		String errorMessage = response.getErrorsMessagesString();
		Log.d(TAG, response.toString());
		if(errorMessage.equals("")){
			message = getResources().getString(R.string.flag_created);
		}
		else {
			message = errorMessage;
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes strUserUnfollowedId from the current user's followings and saves; the error text is
	 * shown otherwise.
	 */
	public boolean postExecuteFollowsDestroy(RenroraResponse response){
		boolean success = false;
		String errorMessage = response.getErrorsMessagesString();
		String message;

		if(errorMessage!=null && errorMessage.equals("")){
			message = getResources().getString(R.string.unfollowed);
			renrora.getCurrentUser().removeFollowing(strUserUnfollowedId);
			renrora.saveSession(this);
			Log.i(TAG, "Followings: "+ renrora.getCurrentUser().getStrFollowings());
			success = true;
		}
		else {
			message = errorMessage;
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		return success;
	}

	public void postExecuteCommentsDestroy(RenroraResponse response){
		String errorMessage = response.getErrorsMessagesString();
		String message;

		if(errorMessage!=null && errorMessage.equals("")){
			message = getResources().getString(R.string.removed);
		}
		else {
			message = errorMessage;
		}
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}	
	/**
	 * On error a leading "User " is cut off, so "User has already voted" becomes "has already
	 * voted".
	 */
	public boolean postExecuteVotesCreate(RenroraResponse response){
		boolean result = true;
		String errorMessage = response.getErrorsMessagesString();
		String mess = getResources().getString(R.string.vote_created);
		if(errorMessage!=null && errorMessage.equals("")){
			if(currentVote.equals("1")) mess = getResources().getString(R.string.vote_created_message);

			Toast.makeText(getBaseContext(), mess, Toast.LENGTH_SHORT).show();
		}
		else {
			String mess1;

			if(errorMessage.startsWith("User ")){
				mess1 = errorMessage.substring(5);
			}
			else {
				mess1 = errorMessage;
			}

			Toast.makeText(getBaseContext(), mess1, Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	// returns 1 when ok, 2 when credits are insufficient, 0 on error
	public int postExecuteJadoresCreate(RenroraResponse response){
		int result = 1;
		String errorMessage = response.getErrorsMessagesString();
		ArrayList<com.renrora.api.Error> errors =  response.getErrors();
		Iterator<com.renrora.api.Error> iterator = errors.iterator();
		while(iterator.hasNext()){
			com.renrora.api.Error error = iterator.next();
			debug(error.getCode());
			if(error.getCode().indexOf("credits_insufficient")!=-1) {
				result = 2;
				return result;
			}
		}

		String mess = getResources().getString(R.string.love_created);

		if(errorMessage!=null && errorMessage.equals("")){
			mess = getResources().getString(R.string.love_created);
			Toast.makeText(getBaseContext(), mess, Toast.LENGTH_SHORT).show();

			User user = response.getFirstUser();
			renrora.updateCurrentUser(user);

		}
		else {
			String mess1;

			if(errorMessage.startsWith("User ")){
				mess1 = errorMessage.substring(5);
			}
			else {
				mess1 = errorMessage;
			}

			Toast.makeText(getBaseContext(), mess1, Toast.LENGTH_LONG).show();
			result = 0;
		}
		return result;
	}
	/**
	 * Scans every error, then branches. Insufficient credits clear the purchase fields and open
	 * ShopActivity for REQUEST_CODE_BUY. Success clears them, puts the current user's star first
	 * in the shared list and redraws. An error with signedData still set offers an email report.
	 * The return value is 1 on every path.
	 */
	public int postExecuteStarsCreate(RenroraResponse response){
		String errorMessage = response.getErrorsMessagesString();
		ArrayList<com.renrora.api.Error> errors =  response.getErrors();
		debug( "postExecuteStarsCreate" );
		debug( "errorMessage = " + errorMessage );
		debug( "body " + Methods.parseISToString( response.getInputStream() ) );
		// 1 = ok, 2 = credits insufficient, 0 = error
		int res = 1;
		Iterator<com.renrora.api.Error> iterator = errors.iterator();
		while(iterator.hasNext()){
			com.renrora.api.Error error = iterator.next();
			debug(error.getCode());
			if(error.getCode().indexOf("credits_insufficient")!=-1) {
				debug("res = ActivityHelper.CREDITS_INSUFFICIENT");
				res = 2;
			}
		}
		if(res!=2){
			String mess = getResources().getString(R.string.star_created);
			if(errorMessage!=null && errorMessage.equals("")){
				Toast.makeText(getBaseContext(), mess, Toast.LENGTH_SHORT).show();
			}
			else {
				String mess1;
				if(errorMessage.startsWith("User ")){
					mess1 = errorMessage.substring(5);
				}
				else {
					mess1 = errorMessage;
				}
				Toast.makeText(getBaseContext(), mess1, Toast.LENGTH_LONG).show();
				res = 0;
			}
		}
		//Si Insufficient credit
		if(res == 2){

			// Purchase data is dropped before the shop opens, so a later error report does not
			// carry it.
			signedData = null;
			signature = null;
			credits = null;

			Intent intent = new Intent(this, ShopActivity.class);
			Bundle bundle = new Bundle();
			boolean isDevEnv = getString(R.string.test_mode).equals("true");
			if(isDevEnv){
				bundle.putString("product_id", "stars");
			}
			else {
				bundle.putString("product_id", "stars");
			}

			bundle.putString("payload", "item_id=1");

			intent.putExtras(bundle);
			debug("startActivityForResult(intent, RenroraActivity.REQUEST_CODE_BUY);");
			startActivityForResult(intent, REQUEST_CODE_BUY);

		}
		else if(res == 1){
			signedData = null;
			signature = null;
			credits = null;

			if(renrora.isSessionValid()){
				User user = response.getFirstUser();
				renrora.updateCurrentUser(user);
				Star star = new Star();
				star.setLogin( renrora.getCurrentUser().getLogin() );
				star.setAvatarUrl( renrora.getCurrentUser().getAvatarMediumUrl() );
				star.setUser( renrora.getCurrentUser() );
				star.setUserId( renrora.getCurrentUser().getId() );
				if(RenroraTabActivity.stars!=null){
					RenroraTabActivity.stars.add(0, star);//ajout au debut
				}
				displayStars();
			}
		}
		else {
			if(signedData!=null){

				debug("postExecuteStarsCreate ERROR signedData not null");
				AlertDialog.Builder builder = new AlertDialog.Builder(RenroraActivity.this);
				builder.setMessage(getResources().getString( R.string.transaction_error ));
				builder.setPositiveButton(getResources().getString( R.string.transaction_error_warn ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent emailIntent  = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"admin@social-app.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString( R.string.transaction_error_warn_title ));
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						Date date = new Date();

						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString( R.string.transaction_error_warn_body ) + "\n\nsignedData: "+signedData+"\nsignature: "+signature+"\ntime: "+dateFormat.format(date)+"\naction: star");
						startActivity(emailIntent);

						dialog.cancel();
					}
				});
				builder.setNegativeButton(getResources().getString( R.string.transaction_error_warn_no ), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		return 1;
	}

	/**
	 * Purchase data used by postExecuteStarsCreate's error report; cleared after success or
	 * insufficient credits.
	 */
	protected String signedData;
	protected String signature;
	protected String credits = null;

	// returns 1 when ok, 2 when credits are insufficient, 0 on error
	public int postExecuteUsersAddCredits(RenroraResponse response){
		int result = 1;
		String errorMessage = response.getErrorsMessagesString();
		ArrayList<com.renrora.api.Error> errors =  response.getErrors();
		Iterator<com.renrora.api.Error> iterator = errors.iterator();
		while(iterator.hasNext()){
			com.renrora.api.Error error = iterator.next();
			debug(error.getCode());
			if(error.getCode().indexOf("credits_insufficient")!=-1) {
				result = 2;
				return result;
			}
		}

		String mess = getResources().getString(R.string.credit_added);

		if(errorMessage!=null && errorMessage.equals("")){
			Toast.makeText(getBaseContext(), mess, Toast.LENGTH_SHORT).show();
		}
		else {
			String mess1;
			if(errorMessage.startsWith("User ")){
				mess1 = errorMessage.substring(5);
			}
			else {
				mess1 = errorMessage;
			}
			Toast.makeText(getBaseContext(), mess1, Toast.LENGTH_LONG).show();
			result = 0;
		}
		return result;
	}

	/**
	 * Keeps the first child of the stars row and replaces the rest with one view per star in the
	 * shared list: with 5 children, removeViews(1, 4) leaves 1.
	 */
	public void displayStars(){
		if(RenroraTabActivity.stars!=null){
			LinearLayout llRenroraStars2 = (LinearLayout) findViewById(R.id.llRenroraStars2);
			if(llRenroraStars2!=null){
				int childCount = llRenroraStars2.getChildCount();

				if(childCount>0){
					llRenroraStars2.removeViews( 1,childCount-1 );
				}
				for(Star star : RenroraTabActivity.stars){
					addStar(llRenroraStars2, star);
				}
			}
		}
	}

	/**
	 * Returns false with a toast when no session is valid; the task methods call it before
	 * building requests.
	 */
	public boolean checkSession(){
		boolean result = true;
		if(!renrora.isSessionValid()){
			Toast.makeText(getBaseContext(), getResources().getString( R.string.must_be_logged ), Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	/**
	 * Shows refresh_too_quick and returns false when fewer than REFRESH_TIME_LAPS seconds have
	 * passed since the timestamp.
	 */
	public boolean checkRefreshTimeLaps(long timestamp){
		boolean result = true;
		if(!isTimeLapsOk(timestamp, REFRESH_TIME_LAPS)){
			Toast.makeText(getBaseContext(),getResources().getString( R.string.refresh_too_quick ) , Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}

	/**
	 * Only the CONNECTED state counts; no active network or any other state, such as connecting,
	 * shows the toast and returns false.
	 */
	public boolean checkConnexion(){
		boolean result = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			NetworkInfo.State networkState = networkInfo.getState();
			if (networkState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
				return result;
			}
		}

		Toast.makeText(getBaseContext(), getResources().getString( R.string.must_be_connected ), Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Both times are truncated to whole seconds before subtracting: now 100900 ms and a start of
	 * 80100 ms give 100 - 80 = 20, which passes a 20-second gap, while a start of 81999 ms gives
	 * 19 and fails.
	 */
	public boolean isTimeLapsOk(long millisec, long diff){
		Calendar now = Calendar.getInstance();
		long nowMili = now.getTimeInMillis();
		long currentDiff = nowMili/1000-millisec/1000; 
		return (currentDiff>=diff)?true:false;
	}
	/**
	 * Empty hook.
	 */
	public void trackPageView(String path){		
	}
	@Override
	public void onAdClick(SwelenAdView swelenAdView) {
		Log.d(TAG, "SWELEN onAdClick");
	}
	@Override
	public void onAdClose(SwelenAdView swelenAdView) {
		Log.d(TAG, "SWELEN onAdClose");
	}
	/**
	 * After logging the error kind, falls back to Admob once per cycle through displayAdmob,
	 * except when the service_id resource is "28". The call runs on the UI thread and its
	 * exceptions are caught.
	 */
	@Override
	public void onAdError(SwelenAdView swelenAdView, int error) {
		Log.d(TAG, "SWELEN onAdError error="+error);

		switch(error) {
		case 1:
			Log.d(TAG, "SwelenAdView.ERR_CANT_CONNECT");
			break;
		case 2:
			Log.d(TAG, "SwelenAdView.ERR_BAD_DATA");
			break;
		case 3:
			Log.d(TAG, "SwelenAdView.ERR_NO_AD_FOUND");
			break;
		case 4:
			Log.d(TAG, "SwelenAdView.ERR_LOADING_ASSETS");
			break;
		}
		
		Log.d(TAG, "Pas de pub Swelen");
		Log.d(TAG, "Affichage Pub Admob sauf si twituu");
		
		String serviceId = getResources().getString(R.string.service_id);

		if(!displayAdmob && !serviceId.equals("28")){
			displayAdmob = true;
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					try {
						displayAdAdmob();
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * Returns true after logging.
	 */
	@Override
	public boolean onAdLoaded(SwelenAdView swelenAdView) {
		Log.d(TAG, "SWELEN onAdLoaded");
		return true;
	}
	@Override
	public void onAdShow(SwelenAdView swelenAdView) {
		Log.d(TAG, "SWELEN onAdShow");
	}

	/**
	 * Logs only when log_level is "debug"; a null tag or message is ignored.
	 */
	public void debug(String s){
		debug(TAG, s);
	}
	public void debug(String TAG, String s){
		if( isLogDebug && TAG!=null && s!=null ) android.util.Log.d( TAG, s );
	}

	/**
	 * Menu rows carry their FieldViewHolder as the tag. An id of 0 does nothing and leaves the
	 * menu open; ids below 1000 switch service, and 1001 to 1007 match the action entries built in
	 * createDialogMenu, for example 1004 opens user search.
	 */
	public void onBtnMenuItemClicked(final View v){
		Log.d(TAG, "onBtnMenuItemClicked" + v);
		FieldViewHolder fvh = (FieldViewHolder) v.getTag();
		Log.d(TAG, "ID = " + fvh.id);
		if(fvh.id!=0){
			if(fvh.id<1000){
				Service selectedService = Renrora.SERVICES.get( fvh.id );
				changeService( selectedService );

			}
			else {
				switch(fvh.id){
				case 1001:
					onBtnFriendsClicked();
					break;
				case 1002:
					onBtnUsersMeClicked();
					break;
				case 1003:
					onBtnUsersConnectedClicked();
					break;
				case 1004:
					onBtnUsersSearchClicked();
					break;
				case 1005:
					onBtnNoticesIndexClicked(v);
					break;
				case 1006:
					onBtnDmsIndexClicked(v);
					break;
				case 1007:
					onBtnDlRenroraAppClicked();
					break;
				}

			}
			dialogMenu.cancel();
		}
	}

	/**
	 * English devices get "en" and every other language "fr"; a German device, for example, gets
	 * "fr". addLocale sends the same value.
	 */
	public String getLocale(){
		Locale locale = Locale.getDefault();
		return locale.getLanguage().equals("en")?"en":"fr";
	}
	public void addLocale(Bundle b){
		b.putString( "locale", Locale.getDefault().getLanguage().equals("en")?"en":"fr");
	}

	/**
	 * Opens the profile of the user tagged on a star row.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rlRenroraRow){
			User user = (User) v.getTag();

			Intent intent = new Intent(v.getContext(), UsersShowListActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			Bundle bundle = new Bundle();
			// Starting new intent
			intent.putExtra("user", user);
			intent.putExtras(bundle);
			v.getContext().startActivity(intent);
		}
	}

	//AlertDialog, clic oui, process
	public void onBtnRenroraStarAddClicked(View v){
		debug("onBtnRenroraStarAddClicked");
		taskStarsCreate();
	}

	/**
	 * Links on the app's domain open the item screen when an item id can be extracted; other
	 * links, and domain links without an id, open with ACTION_VIEW. A null tag does nothing.
	 */
	public void onBtnPromoBarClicked(View v) {
		debug("onBtnPromoBarClicked");
		
		String link = (String) v.getTag();
		debug("link = "+link);
		if(link!=null){
			if(link.indexOf("social-app.example")>0){
				String itemId = ActivityHelper.extractItemIdFromUrl(link);
				if(itemId.length()>0){
					Intent intent = new Intent(getApplicationContext(), ItemsShowActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("item_id", itemId);
					intent.putExtras(bundle);
					try {
						startActivity(intent);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else {
					startActivityByUrl(link);
				}
			}
			else {
				startActivityByUrl(link);
			}
		}
	}

	/**
	 * Failures, such as no activity able to open the URL, are caught and printed.
	 */
	public void startActivityByUrl(String url){
		Intent i = new Intent(Intent.ACTION_VIEW);
		try {
			i.setData(Uri.parse(url));
			startActivity(i);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs only with a valid session; any exception, such as a failed device check, is caught and
	 * printed, so startup goes on without push.
	 */
	public void gcmRegistering() {

		if(renrora.isSessionValid()) {

			try {
				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(this);

				// Get GCM registration id
				final String regId = GCMRegistrar.getRegistrationId(this);

				// Check if regid already presents
				if (regId.equals("")) {
					Log.d(TAG, "Registration ID equals empty");
					// Registration is not present, register now with GCM
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				} else {
					Log.d(TAG, "Registration ID not empty");
					// Device is already registered on GCM, check server.
					if (GCMRegistrar.isRegisteredOnServer(this)) {
						// Skips registration.
						Log.d(TAG, "GCMRegistrar.isRegisteredOnServer");
					} else {
						Log.d(TAG, "NOT GCMRegistrar.isRegisteredOnServer");
						// Try to register again, but not on the UI thread.
						// It's also necessary to cancel the thread onDestroy(),
						// hence the use of AsyncTask instead of a raw thread.
						final Context activity = this;

						// The task clears mRegisterTask when done, so onDestroy only cancels a
						// registration still running.
						mRegisterTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								boolean registered =ActivityHelper.registerOnServer(activity, regId);
								// If registering with the app server failed,
								// unregister the device from GCM so the app
								// tries again when it is restarted.
								if (!registered) {
									Log.d(TAG, "!registered maintenant appel de GCMRegistrar.unregister");
									GCMRegistrar.unregister(activity);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								mRegisterTask = null;
							}

						};
						mRegisterTask.execute(null, null, null);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * The pending server registration, if any; cancelled in onDestroy.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Marks the device as no longer registered on the server, then sends the UNREGISTER intent to
	 * the services framework package with a PendingIntent identifying this app.
	 */
	public void gcmUnregistering(){
		GCMRegistrar.setRegisteredOnServer(this, false);

		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.setPackage("com.google.android.gsf");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		startService(unregIntent);

	}
	/**
	 * Mapped in uiMapping; when the layout lacks any of them the popup methods skip showing.
	 */
	protected RelativeLayout popup = null;
	protected Button hideButton = null;
	protected TextView popupBody;
	
	/**
	 * Shows the incoming dm in the popup with the sender's login and body; clicking opens the
	 * conversation when a user id is present. The id is recorded on the application and stored as
	 * "dms_" plus the id, then the unread counter is incremented.
	 */
	public void displayDm( Context context, Intent intent ){

		Log.d( TAG, "displayDm" );

		Bundle extras = intent.getExtras();

		if(extras !=null)
		{
			String dmId = extras.getString("dm_id");
			final String userId = extras.getString("user_id");
			String userLogin = extras.getString("user_login");
			String body = extras.getString("body");
			extras.getString("user_avatar_medium");
			extras.getString("created_at");

			if(popup!=null && hideButton!=null && popupBody!=null){

				debug("mHandleMessageReceiver.onReceive popup != null && hideButton != null && popupBody != null");


				popup.setVisibility(View.VISIBLE);

				popup.setOnClickListener(	new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(userId!=null && !userId.equals("")){
							Log.d(TAG, "userId CLICKED " + userId);
							Intent intent = new Intent(v.getContext(), DmsActivity.class);

							// Starting new intent
							Bundle bundle = new Bundle();
							bundle.putString("user_id", userId);
							intent.putExtras(bundle);
							popup.setVisibility(View.GONE);
							startActivity(intent);
						}
					}
				}
						);
				popupBody.setText( Html.fromHtml( "<b>"+userLogin+"</b> : &laquo;<i>"+body+"</i> &raquo;" ) );

				debug("popup.startAnimation(animShow);");
				popup.startAnimation(animShow);

				hideButton.setEnabled(true);

				final RenroraApplication waluuapp = (RenroraApplication)context.getApplicationContext();

				waluuapp.addDmDisplayed(dmId);

				dmId = "dms_" + dmId;

				ActivityHelper.storeTextOnSD(context, "wcommon", "displayed_notif", dmId);

				RenroraSession.getInstance().mBlDmsSync = false;

				titlebarSetAndDisplayDmsCpt(TITLEBAR_CPT_INC);
			}
			else {
				debug("mHandleMessageReceiver.onReceive NULL");
			}
		}
	}

	
	/**
	 * Same flow for notices: clicking opens the item when an item id is present and decrements the
	 * application's noticesCount. The id is stored with the "notices_" prefix, and the notices
	 * counter is incremented.
	 */
	public void displayNotice( Context context, Intent intent ){

		Bundle extras = intent.getExtras();

		if(extras !=null)
		{
			String noticeId = extras.getString("notice_id");
			final String itemId = extras.getString("item_id");
			extras.getString("users_ids");
			extras.getString("created_at");
			String body = extras.getString("body");
			if(popup!=null && hideButton!=null && popupBody!=null){

				debug("mHandleMessageReceiver.onReceive popup != null && hideButton != null && popupBody != null");

				popup.setVisibility(View.VISIBLE);
				popup.setOnClickListener(	new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(itemId!=null && !itemId.equals("")){
							Log.d(TAG, "ITEM_ID CLICKED " + itemId);
							try {
								RenroraApplication.getInstance().noticesCount--;
							}catch(Exception ex){
								ex.printStackTrace();
							}

							Intent intent = new Intent(v.getContext(), ItemsShowActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("item_id", itemId);
							// Starting new intent
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}
						);

				popup.startAnimation(animShow);
				hideButton.setEnabled(true);
				popupBody.setText( Html.fromHtml( "&laquo;<i>"+body+"</i> &raquo;" ) );

				final RenroraApplication waluuapp = (RenroraApplication)context.getApplicationContext();

				waluuapp.addNoticeDisplayed(noticeId);

				noticeId = "notices_" + noticeId;

				ActivityHelper.storeTextOnSD(context, "wcommon", "displayed_notif", noticeId);

				RenroraSession.getInstance().mBlNoticesSync = false;

				titlebarSetAndDisplayNoticesCpt(TITLEBAR_CPT_INC);
			}
			else {
				debug("mHandleMessageReceiver.onReceive NULL");
			}
		}

	}

	/**
	 * Hands the loaded interstitial to the application so it can be shown from other screens.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("OK", "Received ad");
		debug("ad "+ad);
		debug("onReceiveAd admobInterstitial.isReady " + admobInterstitial.isReady());
		((RenroraApplication)getApplication()).setAdmobInterstitial( admobInterstitial );
	}


	/**
	 * When our own interstitial is dismissed, it is cleared on the application and the activity
	 * finishes, which completes the exit that showed it.
	 */
	@Override
	public void onDismissScreen(Ad dismissedAd) {
		debug("onDismissScreen");
		if (admobInterstitial != null && dismissedAd == admobInterstitial) {
			admobInterstitial = null;
			((RenroraApplication)getApplication()).setAdmobInterstitial( admobInterstitial );
			finish();
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad failedAd, AdRequest.ErrorCode errorCode) {
		debug("onFailedToReceiveAd");
	}

	@Override
	public void onLeaveApplication(Ad leftAd) {
		debug("onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad presentedAd) {
		debug("onPresentScreen");
	}

	/**
	 * Listeners that only print login and logout progress.
	 */
	public class SampleLogoutListener implements SessionEvents.LogoutListener {
		@Override
		public void onLogoutBegin() {
			System.out.println("Logging out...");
		}

		@Override
		public void onLogoutFinish() {
			System.out.println("You have logged out! ");
		}
	}

	public class SampleAuthListener implements SessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
			System.out.println("You have logged in! ");
		}

		@Override
		public void onAuthFail(String error) {
			System.out.println("Login Failed: " + error);
		}
	}

	/**
	 * Prints each Facebook response.
	 */
	public class SampleRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, Object state) {
			System.out.println("FB  RESPONSE : " + response);
		}
	}
}
