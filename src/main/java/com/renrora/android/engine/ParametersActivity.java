/*
 * Drives the account screen: a signed-out view with a sign-in form and an about page, and a
 * signed-in view with four subtabs. The subtabs are profile fields, own contributions, direct
 * messages, and notices with mentions, and the current one is chosen by the button id held in
 * iSelectedSubTab. Both sign-in and the silent profile refresh go through taskCheckCredentials.
 * Its background CheckCredentials result lands in postExecuteCheckCredentials, which saves or
 * clears the session and then calls displayIsConnected to swap views and refill the profile.
 * displaySelectedSubTab shows one list at a time and loads an empty list the first time its button
 * becomes selected, while onActivityResult handles returns from message compose, profile edit and
 * credit purchase.
 */
package com.renrora.android.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.android.utils.RenroraSession;
import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * ENTER in the password field is handled by this class's own onKey, which onCreate registers on
 * that field.
 */
public class ParametersActivity extends RenroraListActivity implements View.OnKeyListener {
	//~ Static fields/initializers -----------------------------------------------------------------

	/** TAG (String) : mandatory for error messages */
	public static final String TAG = "ParametersActivity";

	private Button btnInfos;
	private Button btnItems;
	private Button btnDM;
	private Button btnNotices;
	/**
	 * Looked up with the same view id as lvUserFields, so both names refer to the one list that
	 * holds the profile header, the field rows and the about footer.
	 */
	private ListView lvUserShowInfos;
	private ListView lvUserFields;
	private ListView lvUserShowItems;
	private ListView lvUserShowDms;
	private ListView lvUserShowNotices;
	private ListView lvUserShowMentions;
	private ImageView ivUserShowInfosImage;
	private EditText etLogin;
	private EditText etPassword;
	/**
	 * True only between a sign-in button press and its credentials result. It makes
	 * postExecuteCheckCredentials run the invite counter instead of the profile-completeness
	 * check.
	 */
	private boolean blNewConnection = false;

	/**
	 * Last credentials handed to CheckCredentials. postExecuteCheckCredentials reads login for the
	 * welcome toast and treats an empty login as no sign-in.
	 */
	private String login;
	private String password;

	/**
	 * Non-cancelable loading dialog shown only for an explicit sign-in. It is dismissed in onPause
	 * and rebuilt in onResume before any later show.
	 */
	private ProgressDialog dialog = null;

	private ScrollView svNotLogged;
	private LinearLayout rlLogged;

	private TextView tvUserShowInfosLogin;
	private TextView tvUserShowInfosName;
	private TextView tvUserCredits;

	private WebView wvAbout;
	private WebView wvAbout2;
	/**
	 * Holds the view id of the selected subtab button: btnInfos, btnItems, btnDM or btnNotices.
	 * refresh and displaySelectedSubTab branch on it, and any other id shows and loads no list.
	 */
	public int iSelectedSubTab = R.id.btnInfos;

	private RelativeLayout rlParametersTab;
	/**
	 * Wall-clock milliseconds of the last notices, mentions and DM refresh requests, each recorded
	 * after its task is launched.
	 */
	private long timestampNotice = 0;
	private long timestampMentions = 0;
	private long timestampDms = 0;

	private CheckBox cbStopPushNotification;

	/**
	 * Points the inherited layout and list-id fields at this screen's views and turns on
	 * back-button detection, so they are set before onCreate runs.
	 */
	public ParametersActivity() {
		iMainLayout = R.layout.parameters_tab;
		this.mIntItemsList = R.id.lvUserShowItems;
		this.mIntDmsList = R.id.lvUserShowDms;
		this.mIntNoticesList = R.id.lvUserShowNotices;
		this.mIntMentionsList = R.id.lvUserShowMentions;
		blDetectBackButton = true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both strings are format patterns filled below: the about text takes the service URL and
		// domain, and the sign-in text takes the app name.
		String asi = this.getString(R.string.about_speech_intro);
		String ssi = this.getString(R.string.signin_speech_intro);

		rlParametersTab = (RelativeLayout) findViewById(R.id.rlParametersTab);

		svNotLogged = (ScrollView) findViewById(R.id.svNotLogged);
		rlLogged = (LinearLayout) findViewById(R.id.rlLogged);
		lvUserShowInfos = (ListView)findViewById(R.id.lvUserFields);
		lvUserShowItems = (ListView)findViewById(R.id.lvUserShowItems);
		lvUserShowDms = (ListView)findViewById(R.id.lvUserShowDms);
		lvUserShowNotices = (ListView)findViewById(R.id.lvUserShowNotices);
		lvUserShowMentions = (ListView)findViewById(R.id.lvUserShowMentions);

		btnInfos = (Button) findViewById(R.id.btnInfos);
		btnItems = (Button) findViewById(R.id.btnItems);
		btnDM = (Button) findViewById(R.id.btnDM);
		btnNotices = (Button) findViewById(R.id.btnNotices);

		etLogin = (EditText) findViewById(R.id.etLogin);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword.setOnKeyListener(this);

		lvUserFields = (ListView)findViewById(R.id.lvUserFields);

		// The profile header and the about footer are inflated on their own and attached to the
		// field list. Their child views must therefore be found on these inflated views, not
		// through the activity.
		View vUserShowInfos = View.inflate(this, R.layout.user_show_infos, null);
		View vAbout = View.inflate(this, R.layout.about, null);
		TextView aboutSpeechIntroFooter = (TextView)vAbout.findViewById(R.id.aboutSpeechIntro);
		wvAbout2 = (WebView) vAbout.findViewById(R.id.wvAbout);

		lvUserFields.addHeaderView(vUserShowInfos);
		lvUserFields.addFooterView(vAbout);

		ivUserShowInfosImage = (ImageView)vUserShowInfos.findViewById(R.id.userShowInfosImage);
		tvUserShowInfosLogin = (TextView)vUserShowInfos.findViewById(R.id.userShowInfosLogin);
		tvUserShowInfosName = (TextView)vUserShowInfos.findViewById(R.id.userShowInfosName);
		tvUserCredits = (TextView)vUserShowInfos.findViewById(R.id.tvUserCredits);

		Service currentService = renrora.getCurrentService();
		String domain = currentService.getDomain();
		String host = currentService.getHost();
		String appName = getString(R.string.app_name);
		// In mashup mode a fixed host replaces the current service's host and domain in the about
		// text.
		if (isMashup) {
			host = "www.renrora.com";
			domain = "www.renrora.com";
		}
		// These intros live in the signed-out view of the activity layout. The footer copy of the
		// about intro gets the same text as this one.
		TextView aboutSpeechIntro = (TextView)findViewById(R.id.aboutSpeechIntro);
		TextView signinSpeechIntro = (TextView)findViewById(R.id.signinSpeechIntro);
	
		// The first pattern argument is the scheme plus host, and the second is the bare domain.
		String aboutTxt = String.format(asi, "http://" + host, domain);
		aboutSpeechIntroFooter.setText(aboutTxt);
		aboutSpeechIntro.setText(aboutTxt);
		signinSpeechIntro.setText(String.format(ssi, appName));

        // The progress bar follows the standalone about page: it is shown when a page starts
        // loading and hidden when the page finishes.
        final ProgressBar pbAbout = (ProgressBar)findViewById(R.id.progressAbout);
        wvAbout = (WebView) findViewById(R.id.wvAbout);
        wvAbout.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pbAbout.setVisibility(View.GONE);
          }
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
             super.onPageStarted(view, url, favicon);
             pbAbout.setVisibility(View.VISIBLE);
          }
        });

        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.setCancelable(false);

        if (!isPremium) {
        }

		// With a stored valid session, the credentials are re-checked silently so the profile is
		// refreshed from the server.
		if (renrora.isSessionValid()) {
			refreshInfos();
		}

		// A 'subtab' extra of 'dm' or 'notice' preselects that subtab. Any other non-null value
		// keeps the current selection but still runs displaySelectedSubTab.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String subtab = extras.getString("subtab");
			if (subtab != null) {
				if (subtab.equals("dm")) {
					iSelectedSubTab = R.id.btnDM;
				} else if (subtab.equals("notice")) {
					iSelectedSubTab = R.id.btnNotices;
				}
				displaySelectedSubTab();
			}
		}

		// The preference stores whether pushes are allowed, defaulting to 1, while the checkbox
		// means stop. The box is therefore checked only when the stored value is not 1.
		this.cbStopPushNotification = (CheckBox) this.rlLogged.findViewById(R.id.cbStopPushNotification);
		int push_notifications_allowed = ActivityHelper.getIntPreference(this,
			"settings", "push_notifications_allowed", 1);
		if (push_notifications_allowed == 1) {
			this.cbStopPushNotification.setChecked(false);
		} else {
			this.cbStopPushNotification.setChecked(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Marks the current subtab button selected before onResume runs displaySelectedSubTab,
		// which loads a list only when its button is not already selected.
		displayIsConnected();
		findViewById(iSelectedSubTab).setSelected(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // The dialog is dismissed here, and onResume builds a new one.
        dialog.dismiss();
	}

    @Override
    public void onResume() {
       super.onResume();
       // A fresh dialog is built on each resume because onPause dismissed the previous one.
       dialog = new ProgressDialog(this);
       dialog.setMessage(getResources().getString(R.string.loading));
       dialog.setCancelable(false);
       if (renrora.isSessionValid()) {
          // A subtab requested through the tab host's static selectSubtab is applied once.
          // Resetting it to -1 keeps later resumes from applying it again.
          if (RenroraTabActivity.selectSubtab != -1) {
             iSelectedSubTab = RenroraTabActivity.selectSubtab;
          }
          // Reset static var
          RenroraTabActivity.selectSubtab = -1;
          displaySelectedSubTab();
       }
       // Sets the signed-in or signed-out view explicitly, because displaySelectedSubTab above
       // hides the signed-out view.
       if (renrora.isSessionValid()) {
          svNotLogged.setVisibility(View.GONE);
          rlLogged.setVisibility(View.VISIBLE);
       } else {
          svNotLogged.setVisibility(View.VISIBLE);
          rlLogged.setVisibility(View.GONE);
       }
       displayIsConnected();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 5 matches the DM compose started from onBtnItemsNewClicked, and 1002
		// matches the shop purchase started by buyCredits.
		switch (requestCode) {
			case 5:
				// CODE_COMPOSE
				switch (resultCode) {
					// After a DM is sent, the screen switches to the DM subtab and reloads it so
					// the new message shows.
					case RESULT_OK :
						View v = findViewById(R.id.btnDM);
						setSelected(v);
						iSelectedSubTab = v.getId();
						displaySelectedSubTab();
						refreshDms();
				}
				break;
			case UserEditActivity.CODE:
				// CODE USER EDIT
				switch (resultCode) {
					// A saved profile edit needs nothing further here.
					case RESULT_OK :
						return;
				}
				break;
			case 1002:
				// CODE BUY CREDITS
				debug("REQUEST_CODE_BUY_CREDITS ");
				switch (resultCode) {
					case RESULT_CANCELED:
						debug("RESULT_CANCELED");
						break;
					// The shop returns signed purchase data and a signature. They are kept in
					// fields and sent with the credit amount that buyCredits stored earlier, and
					// nothing is sent when that amount is null.
					case RESULT_OK:
						{
							debug("RESULT_OK");
							// get helper response
							Bundle params = intent.getExtras();
							this.signedData = params.getString("data");
							this.signature = params.getString("sig");

							debug("taskUsersAddCredits with data & sig");
							if (credits != null) {
								taskUsersAddCredits(credits, signedData, signature);
							} else {
								debug("credits is null !?!!!!!!!!!!!!");
							}
						}
				}
		}
	}

	@Override
	public void onBtnItemsNewClicked(View view) {
		// Item 0 writes a DM and needs a valid session, which checkSession decides; item 1 starts
		// a new contribution. The order of this array fixes those indexes.
		final CharSequence[] items = {getResources().getString(R.string.me_write_dm),
										getResources().getString(R.string.me_create_contribution)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.me_compose));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				Log.i(TAG, "Clicked = " + String.valueOf(items[item]));
				if (item == 0) {
					if (!checkSession()) {
						return;
					}
					Intent intent = new Intent(ParametersActivity.this, DmsNewActivity.class);
					// Result code 5 makes onActivityResult switch to the DM subtab when the
					// compose succeeds.
					startActivityForResult(intent, 5);
				} else if (item == 1) {
					startItemNewActivity();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads the form fields each time, falling back to empty strings when a field is missing. It
	 * then flags a user-started sign-in and checks the credentials with the loading dialog shown.
	 */
	public void onBtnSessionCreateClicked(View view) {
		ActivityHelper.closeKeyboard(this, view);
		EditText etLogin = (EditText)findViewById(R.id.etLogin);
		EditText etPassword = (EditText)findViewById(R.id.etPassword);

		login = etLogin != null ? etLogin.getText().toString() : "";
		password = etPassword != null ? etPassword.getText().toString() : "";

		blNewConnection = true;
		taskCheckCredentials(login, password, true);
   }

	public void onBtnUsersForgotPasswordNew(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dial;
		// The dialog's custom view carries the email field. It is read only when OK is pressed and
		// passed to taskUsersForgotPassword.
		dial = View.inflate(this, R.layout.dialog_users_forgot_password_new, null);
		builder.setView(dial);

		// Add the buttons
		builder.setMessage(getResources().getString(R.string.retrieve_password))
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
				Log.d(TAG, "onBtnUsersForgotPasswordNew OK clicked");
				ActivityHelper.closeKeyboard(ParametersActivity.this, dial);
				EditText etEmail = (EditText)dial.findViewById(R.id.etUsersForgotPasswordNewEmail);
				taskUsersForgotPassword(etEmail.getText().toString());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Subtab buttons pass in themselves, and their id becomes the selected subtab.
	 */
	public void onBtnSubTabClicked(View view) {
		iSelectedSubTab = view.getId();
		displaySelectedSubTab();
	}

	public void onBtnUserSearchClicked(View view) {
		Intent intent = new Intent(this, SearchUsersListActivity.class);
		startActivity(intent);
	}

	public void onBtnUsersSearchClicked(View view) {
		Intent intent = new Intent(this, UsersSearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Each user-list screen gets a host, an API resource path and a 'message' title. The
	 * followings, followers and blocked screens also get a 'params' query against the current
	 * user's resource.
	 */
	public void onBtnUsersConnectedClicked(View view) {
		Intent intent = new Intent(this, UsersIndexListActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("host", "www.renrora.com");
		intent.putExtra("resource", "/api/users.xml");
		intent.putExtra("message", getResources().getString(R.string.mb_user_connected));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void onBtnUsersIndexFollowingsClicked(View view) {
		Intent intent = new Intent(this, UsersIndexListActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("host", "www.renrora.com");
		intent.putExtra("resource", renrora.getUriCurrentUser());
		intent.putExtra("params", "get=followings");
		intent.putExtra("message", getResources().getString(R.string.mb_followings));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void onBtnUsersIndexFollowersClicked(View view) {
		Intent intent = new Intent(this, UsersIndexListActivity.class);
		intent.putExtra("host", "www.renrora.com");
		intent.putExtra("resource", renrora.getUriCurrentUser());
		intent.putExtra("params", "get=followers");
		intent.putExtra("message", getResources().getString(R.string.mb_followers));
		startActivity(intent);
	}

	public void onBtnUsersIndexUsersBlockedClicked(View view) {
		Intent intent = new Intent(this, UsersIndexListActivity.class);
		intent.putExtra("host", "www.renrora.com");
		intent.putExtra("resource", renrora.getUriCurrentUser());
		intent.putExtra("params", "get=users_blocked");
		intent.putExtra("message", getResources().getString(R.string.mb_blocked));
		startActivity(intent);
	}

	/**
	 * Toggles from the stored preference rather than from the checkbox state, then forces the box
	 * to match. A stored 1 becomes 0 with the box checked; anything else becomes 1 with the box
	 * unchecked.
	 */
	public void onCbStopPushNotificationClicked(View view) {
		int push_notifications_allowed = ActivityHelper.getIntPreference(this,
			"settings", "push_notifications_allowed", 1);
		if (push_notifications_allowed == 1) {
			ActivityHelper.addIntPreference(this, "settings", "push_notifications_allowed", 0);
			this.cbStopPushNotification.setChecked(true);
		} else {
			ActivityHelper.addIntPreference(this, "settings", "push_notifications_allowed", 1);
			this.cbStopPushNotification.setChecked(false);
		}

	}

	public void onBtnUsersAddCreditsClicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.credits_add_title));
		// Indexes 0 to 3 of the credits_choice array map to 100, 200, 500 and 1000 credits, and
		// any other index does nothing.
		builder.setItems(R.array.credits_choice,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
    				case 0:
    					debug("100 credits");
    					buyCredits("100");
    					break;
    				case 1:
    					debug("200 credits");
    					buyCredits("200");
    					break;
    				case 2:
    					debug("500 credits");
    					buyCredits("500");
    					break;
    				case 3:
    					debug("1000 credits");
    					buyCredits("1000");
    					break;
    				default:
    					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Clears the previous purchase's signed data and signature, maps the pack to a product id and
	 * a granted amount, then opens the shop with request code 1002. Larger packs add a bonus:
	 * '200' grants 220, '500' grants 600 and '1000' grants 1300, while '100' stays 100. Any other
	 * string leaves product null and opens nothing, but the credits field still keeps that raw
	 * string.
	 */
	public void buyCredits(String credits) {
		signedData = null;
		signature = null;
		this.credits = credits;
		// sku for actual purchase
		String product = null;
		if (credits.equals("100")) {
			product = "renrora_credits_100";
		} else if (credits.equals("200")) {
			product = "renrora_credits_200";
			this.credits = "220";
		} else if (credits.equals("500")) {
			product = "renrora_credits_500";
			this.credits = "600";
		} else if (credits.equals("1000")) {
			product = "renrora_credits_1000";
			this.credits = "1300";
		}
		if (product != null) {
			// Launch the Shop purchase flow for the given sku.
			Intent intent = new Intent(this, ShopActivity.class);
			Bundle bundle = new Bundle();
			boolean isDevEnv = (this.getString(R.string.test_mode).equals("true"));
			if (isDevEnv) {
				bundle.putString("product_id", product);
			} else {
				bundle.putString("product_id", product);
			}
			// The granted amount travels in the payload; for the '500' pack it reads
			// 'credits=600'. The same amount stays in the credits field for onActivityResult.
			bundle.putString("payload", "credits="+ this.credits);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1002);
		} else {
			// TODO Display error message
			debug("Product is null !?!");
		}
	}

	/**
	 * The 'screen1' extra tells the invite screen which mode to open: 'invite', 'invite_facebook'
	 * or 'follow'.
	 */
	public void onBtnInviteContactsClicked(View view) {
		Intent intent = new Intent(this, InviteActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("screen1", "invite");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void onBtnInviteFacebookContactsClicked(View view) {
		Intent intent = new Intent(this, InviteActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("screen1", "invite_facebook");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onBtnServicesClicked(View view) {
	   Log.i(TAG, "onBtnServicesClicked");
	    dialogServices();
	}

	public void onBtnFollowContactsClicked(View view) {
		Intent intent = new Intent(this, InviteActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("screen1", "follow");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void postExecuteUsersDestroy(RenroraResponse response) {
		super.postExecuteUsersDestroy(response);
		sessionsDestroy();
		displayIsConnected();
	}

	public void onBtnUsersDestroyClicked(View view) {
		taskUsersDestroy(renrora.getCurrentUser());
	}

	@Override
	public void btnUserbarClicked(View v) {
	}

	public void btnSignUpHandler(View view) {
		Intent intent = new Intent(view.getContext(), SignUpActivity.class);
		startActivity(intent);
	}

	/**
	 * Edit User
	 */
	public void btnUserEditClicked(View view) {
		Intent intent = new Intent(view.getContext(), UserEditActivity.class);
	        startActivityForResult(intent, UserEditActivity.CODE);
	}

	/**
	 * Signs out locally and redraws. If the session is no longer valid, displayIsConnected also
	 * unregisters push.
	 */
	public void btnSessionDestroy(View view) {
		sessionsDestroy();
		displayIsConnected();
	}

	/**
	 * Detect ENTER keypress while entering password instead of
	 * clicking on "Valider" button
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only ENTER on key down in the password field starts sign-in and consumes the event. Key
		// up and all other keys return false, so normal handling continues.
		boolean ret = false;
		if (v.getId() == R.id.etPassword) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						onBtnSessionCreateClicked(v);
						ret = true;
						break;
					default:
						break;
				}
			}
		}
		return ret;
	}

	@Override
	public void updateRenroraTabItems() {
		// Hands the tab host this same list object, so later changes to items are visible there
		// too.
		RenroraTabActivity.myItems = items;
	}

	/**
	 * Builds the about page URL, appending '_en' for English locales and replacing it in test
	 * mode. It loads into the footer web view when signed in, or the standalone one when signed
	 * out, matching whichever is visible.
	 */
	public void loadAboutUrl() {
		String url = "http://www.renrora.com/pages/about";
		if (Locale.getDefault().getLanguage().equals("en")) {
			url += "_en";
		}
		boolean isDevEnv = (this.getString(R.string.test_mode).equals("true"));
		if (isDevEnv) url = "http://clientmobile-dev.example:82/test.html";
		if (renrora.isSessionValid()) {
			wvAbout2.loadUrl(url);
		} else {
			wvAbout.loadUrl(url);
		}
	}

	/**
	 * Swaps between the signed-out and signed-in views based on the session. When signed in, it
	 * fills the header and rebuilds a nine-row field adapter from the current user, then copies
	 * the stored credentials into the form. When signed out, it unregisters push; either way it
	 * finishes by loading the about page.
	 */
	public void displayIsConnected() {
		if (renrora.isSessionValid()) {
			svNotLogged.setVisibility(View.GONE);
			rlLogged.setVisibility(View.VISIBLE);
			currentUser = renrora.getCurrentUser();
			String url = currentUser.getAvatarMediumUrl();
			// The avatar URL is set as the view's tag first. An empty URL skips the loader and
			// leaves the current image in place.
			ivUserShowInfosImage.setTag(url);
			if (!url.equals("")) {
				RenroraTabActivity.imageLoader.DisplayImage(url, ivUserShowInfosImage);
			}
			tvUserShowInfosLogin.setText("@"+ currentUser.getLogin());
			tvUserShowInfosName.setText(currentUser.getFirstName());
			// me_credits_number is a format pattern whose single argument is the user's credit
			// count.
			tvUserCredits.setText(String.format(getResources().getString(R.string.me_credits_number), currentUser.getCredits()));

			ArrayList<Field> fields = new ArrayList<Field>();
			fields.add(new Field(getResources().getString(R.string.me_login), currentUser.getLogin()));
			fields.add(new Field(getResources().getString(R.string.me_first_name), currentUser.getFirstName()));
			fields.add(new Field(getResources().getString(R.string.me_birthday), currentUser.getBirthday()));
			fields.add(new Field(getResources().getString(R.string.me_gender), currentUser.getGenderInWord()));
			fields.add(new Field(getResources().getString(R.string.me_location), currentUser.getLocation()));
			fields.add(new Field(getResources().getString(R.string.me_score), currentUser.getScore()));
			fields.add(new Field(getResources().getString(R.string.me_contributions), currentUser.getItemsCount()));
			fields.add(new Field(getResources().getString(R.string.me_p_followings), currentUser.getFollowingsCount()));
			fields.add(new Field(getResources().getString(R.string.me_p_followers), currentUser.getFollowersCount()));

			FieldAdapter fa = new FieldAdapter(this, R.layout.field_row, fields);
			fa.setInflater((LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE));
			lvUserFields.setAdapter(fa);

			etLogin.setText(renrora.getLogin());
			etPassword.setText(renrora.getPassword());
			if (RenroraTabActivity.tracker != null) RenroraTabActivity.tracker.trackPageView("/me/profil");
		} else {
			svNotLogged.setVisibility(View.VISIBLE);
			rlLogged.setVisibility(View.GONE);
			if (RenroraTabActivity.tracker != null) RenroraTabActivity.tracker.trackPageView("/me/not_logged");
			this.gcmUnregistering();
		}
		loadAboutUrl();
	}

	/**
	 * Permet de rafraichir le flux suivant l'onglet courant
	 */
	@Override
	public void refresh() {
		// Reloads only the selected subtab. The profile reload needs a valid session, while items,
		// DMs and notices call their own refresh directly.
		if (iSelectedSubTab == R.id.btnInfos) {
			if (renrora.isSessionValid()) {
				refreshInfos();
			}
		} else if (iSelectedSubTab == R.id.btnItems) {
			refreshItems();
		} else if (iSelectedSubTab == R.id.btnDM) {
			refreshDms();
		} else if (iSelectedSubTab == R.id.btnNotices) {
			refreshNotices();
		}
	}

	/**
	 * Re-checks the current user's stored credentials without the dialog. Because blNewConnection
	 * is false here, the result goes through the profile-completeness branch of
	 * postExecuteCheckCredentials.
	 */
	public void refreshInfos() {
		// I have to keep a trace of the login and the password
		login = renrora.getCurrentUser().getLogin();
		password = renrora.getCurrentUser().getPassword();
		taskCheckCredentials(login, password, false);
	}

	public void refreshItems() {
		Log.i(TAG, "refreshItems");
		// The list is cleared and the page reset to 1 before the request, so the result of
		// background task 1 fills an empty list starting at the first page.
		items.clear();
		itemAdapter.notifyDataSetChanged();
		currentPageItems = 1;

		Bundle params = new Bundle();
		addLocale(params);
		params.putString("items", "true");
		params.putString("page", String.valueOf(currentPageItems));
		params.putString("per_page", getString(R.string.per_page));
		Http http = new Http("GET", "http://"+ renrora.getCurrentService().getHost() + renrora.getUriCurrentUser(),
			params, null);
		new BackgroundTask().execute(1, http);
		rlLoading.setVisibility(View.VISIBLE);
		if (RenroraTabActivity.tracker != null) RenroraTabActivity.tracker.trackPageView("/"+appVersion+"/"+appName+"/me/items/"+ currentPageItems);
	}

	@Override
	public void addRefreshIfDesired() {
		// The items list reuses the existing refresh header, while DMs and notices each get a new
		// one from newRefresh. A single view can only be attached to one parent list.
		if (this.itemsListView != null) {
			this.itemsListView.addHeaderView(vRefresh);
		}
		if (this.dmsListView != null) {
			this.dmsListView.addHeaderView(newRefresh());
		}
		if (this.lvNotices != null) {
			this.lvNotices.addHeaderView(newRefresh());
		}

	}
	
	@Override
	public void refreshDms() {
		try {
			// Opening DMs resets the app-wide DM counter and redraws the title-bar count. Errors
			// there are only printed, so the DM reload below still runs.
			RenroraApplication.getInstance().dmsCount = 0;
			titlebarDisplayDmsCpt();
		} catch (Exception e) {			
			e.printStackTrace();
		}

		Log.i(TAG, "refreshDms");

		Calendar now = Calendar.getInstance();
		long nowMili = now.getTimeInMillis();

		taskDmsIndex();
		timestampDms = nowMili;
	}

	public void refreshNotices() {

		Log.i(TAG, "refreshNotices");
		// Errors while redrawing the notices counter are only printed, so the reloads below still
		// run.
		try {
         titlebarDisplayNoticesCpt();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar now = Calendar.getInstance();
		long nowMili = now.getTimeInMillis();

		// Anyway, a refresh takes place
		taskNoticesIndex();
		refreshMentions();
		timestampNotice = nowMili;
	}

	public void refreshMentions() {

		Log.i(TAG, "refreshMentions");

		Calendar now = Calendar.getInstance();
		long nowMili = now.getTimeInMillis();

		// Anyway, a refresh takes place
		taskMentionsIndex();
		timestampMentions = nowMili;
	}

	@Override
	public boolean taskDmsIndex() {
		// The DM list is cleared only when the base task reports that a request started, so a
		// failed start keeps the current DMs on screen.
		boolean ret = super.taskDmsIndex();
		if (ret) {
			dms.clear();
			dmAdapter.notifyDataSetChanged();
			if (RenroraTabActivity.tracker != null) RenroraTabActivity.tracker.trackPageView("/"+appVersion+"/"+appName+"/me/dms/"+  currentPageDms);
		}
		return ret;
	}

	@Override
	public void taskNoticesIndex() {
		// Needs both connectivity and a valid session; without either, nothing is cleared or
		// requested.
		if (checkConnexion() && renrora.isSessionValid()) {
			notices.clear();
			noticeAdapter.notifyDataSetChanged();

			Bundle params = new Bundle();
			addLocale(params);
			// Fetches up to 40 notices over HTTPS with the user's auth on background task 50.
			// Mentions use the same endpoint with filter=mentions on task 51.
			params.putString("per_page", "40");

			Http http = new Http("GET", "https://"+ (isMashup ? "www.renrora.com" : renrora.getCurrentService().getHost()) + "/api/notices.xml", params, renrora.getCurrentUser().getAuth());
			new BackgroundTask().execute(50, http);

			renrora.getCurrentService();
			if (RenroraTabActivity.tracker != null) RenroraTabActivity.tracker.trackPageView("/"+appVersion+"/"+appName+"/me/notices");
		}
	}

	public void taskMentionsIndex() {
		// Only connectivity is checked here, yet the request still reads the current user's auth.
		if (checkConnexion()) {
			mentions.clear();
			mentionAdapter.notifyDataSetChanged();
			rlLoading.setVisibility(View.VISIBLE);

			Bundle params = new Bundle();
			addLocale(params);
			params.putString("filter", "mentions");

			Http http = new Http("GET", "https://"+ (isMashup ? "www.renrora.com" : renrora.getCurrentService().getHost()) + "/api/notices.xml", params, renrora.getCurrentUser().getAuth());
			new BackgroundTask().execute(51, http);

			if (RenroraTabActivity.tracker != null) RenroraTabActivity.tracker.trackPageView("/"+appVersion+"/"+appName+"/me/mentions");
		}
	}

	/**
	 * Hides every list and the signed-out view, then shows the list for iSelectedSubTab; the
	 * notices subtab shows both notices and mentions. A list is loaded here only when its button
	 * was not yet selected and the list is empty, so returning to a loaded tab reuses its data.
	 */
	public void displaySelectedSubTab() {
		lvUserShowInfos.setVisibility(View.GONE);
		svNotLogged.setVisibility(View.GONE);
		lvUserShowItems.setVisibility(View.GONE);
		lvUserShowDms.setVisibility(View.GONE);
		lvUserShowNotices.setVisibility(View.GONE);
		lvUserShowMentions.setVisibility(View.GONE);

		if (iSelectedSubTab == R.id.btnInfos) {
			lvUserShowInfos.setVisibility(View.VISIBLE);
		} else if (iSelectedSubTab == R.id.btnItems) {
			// The message bar strings hold HTML, so they are parsed with Html.fromHtml.
			tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_my_contributions)));
			lvUserShowItems.setVisibility(View.VISIBLE);
		} else if (iSelectedSubTab == R.id.btnDM) {
         tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_dms)));
			debug("btnDM clicked");
			lvUserShowDms.setVisibility(View.VISIBLE);
		} else if (iSelectedSubTab == R.id.btnNotices) {
         tvMessageBar.setText(Html.fromHtml(getResources().getString(R.string.mb_notifications)));
			debug("btnNotice clicked");
			lvUserShowNotices.setVisibility(View.VISIBLE);
			lvUserShowMentions.setVisibility(View.VISIBLE);
		}
		View view = findViewById(iSelectedSubTab);
		if (view != null) {
			if (!view.isSelected()) {
				int viewId = view.getId();
				if (viewId == R.id.btnInfos) {
					Log.i(TAG, "btnInfos clicked");
				} else if (viewId == R.id.btnItems) {
					Log.i(TAG, "btnItems clicked");
					if (items.size() == 0) {
						refreshItems();
					}
				} else if (viewId == R.id.btnDM) {
					Log.i(TAG, "btnDM clicked");
					if (dms.size() == 0) {
						refreshDms();
					}
				} else if (viewId == R.id.btnNotices) {
					Log.i(TAG, "btnNotices clicked");
					if (notices.size() == 0) {
						refreshNotices();
					}
				}
			}
		}
		// Marking the button selected last is what makes the isSelected check above mean first
		// showing.
		if (view != null) {
			setSelected(view);
		}
	}


	/**
	 * Leaves exactly one of the four subtab buttons selected, namely the given view.
	 */
	public void setSelected(View view) {
		btnInfos.setSelected(false);
		btnItems.setSelected(false);
		btnDM.setSelected(false);
		btnNotices.setSelected(false);
		view.setSelected(true);
	}

	/**
	 * With no connection nothing runs: no dialog is shown and postExecuteCheckCredentials is not
	 * called.
	 */
	public void taskCheckCredentials(String login, String password, boolean withDialog) {
		if (checkConnexion()) {
			Log.d(TAG, "taskCheckCredentials("+ login +",***)");
			if (withDialog) {
				dialog.show();
			}
			new CheckCredentials().execute(login, password);
		}
	}

	@Override
	public void setLayoutAd() {
		// Ads are placed inside the signed-in layout.
		vgAd = rlLogged;
	}

	@Override
	public int postExecuteUsersAddCredits(RenroraResponse response) {
		int res = super.postExecuteUsersAddCredits(response);
		if (res == 1) {
			debug("postExecuteUsersAddCredits OK");
			User user = response.getFirstUser();
			// Update user
			renrora.updateCurrentUser(user);
			if (user != null) {
				debug("user is OK.");
				displayIsConnected();
			} else {
				debug("user is null");
				Toast.makeText(this, getResources().getString(R.string.credits_transaction_error), Toast.LENGTH_LONG).show();
			}
		} else {
			debug("postExecuteUsersAddCredits ERROR");
			// TODO display error
		}
		return res;
	}

	@Override
	public void postExecuteNoticesIndex(RenroraResponse response) {
		super.postExecuteNoticesIndex(response);
		// Each list load ends by showing the ad.
		displayAd();
	}

	@Override
	public void postExecuteItemsIndex(RenroraResponse response) {
		super.postExecuteItemsIndex(response);
		displayAd();
	}

	@Override
	public void postExecuteDmsIndex(RenroraResponse response) {
		super.postExecuteDmsIndex(response);
		displayAd();
	}

    /**
     * An empty response means the check passed; any other string is the error text, shown as a
     * toast before the session is cleared. Success with an empty login also clears the session.
     * Every branch ends with displayIsConnected.
     */
    public void postExecuteCheckCredentials(String response) {
        // The dialog is hidden whether or not it was shown.
        dialog.hide();
        if (response.equals("")) {
            renrora.saveSession(ParametersActivity.this);
            if (!login.equals("")) {
               currentUser = renrora.getCurrentUser();
               Toast.makeText(getBaseContext(),
                      String.format(getResources().getString(R.string.welcome_message), login), Toast.LENGTH_LONG).show();

               // Update user : mobile id
               Log.d(TAG, "refreshProfil");
               // Only the mobile id is set on this partial user, so the update sends the device id
               // for the signed-in account.
               User u = new User();
               String uid = ActivityHelper.getAndroidUniqueId(ParametersActivity.this);
               u.setMobileId(uid);
               Log.d(TAG, "uid:"+uid);
               taskUsersUpdate(u);

               // After a manual sign-in, a stored counter opens the invite screen on every 20th
               // sign-in. A stored 19 becomes 20, and 20 % 20 is 0, so the screen opens; the next
               // sign-in gives 21 and does not.
               if (blNewConnection) {
                  blNewConnection = false;
                  // Indicate to user he can invite contacts
                  int autorunInviteCount = ActivityHelper.getIntPreference(ParametersActivity.this, "settings", "autorun_invite_count");
                  Log.d(TAG, "autorun_invite_count = "+ autorunInviteCount);
                  autorunInviteCount++;
                  ActivityHelper.addIntPreference(ParametersActivity.this, "settings", "autorun_invite_count", autorunInviteCount);
                  if (autorunInviteCount % 20 == 0){
                     // Invite
                     Intent intent = new Intent(ParametersActivity.this, InviteActivity.class);
                     Bundle bundle = new Bundle();
                     intent.putExtra("screen1", "invite");
                     intent.putExtras(bundle);
                     startActivity(intent);
                  }
               } else {
                  // Force user to complete his profil
                  if ( (currentUser.getGender().equals("m") || currentUser.getGender().equals("f")) && currentUser.getBirthday().length() > 0) {
                     // Fine
                  } else {
                     Toast.makeText(this, getResources().getString(R.string.set_data_message), Toast.LENGTH_LONG).show();
                     Intent intent = new Intent(this, UserEditActivity.class);
                     startActivity(intent);
                  }
               }
               // Push registration runs only after a successful sign-in with a non-empty login.
               this.gcmRegistering();
            } else {
               renrora.clearSession(ParametersActivity.this);
               RenroraSession.getInstance().clear();
            }
        } else {
           Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
           renrora.clearSession(ParametersActivity.this);
           RenroraSession.getInstance().clear();
       }
       displayIsConnected();
	}

    /**
     * Outside the notices subtab, the base class handles the incoming notice. While notices are
     * shown, a notice is built from the intent extras and inserted at index 0 so it appears first.
     * Its id is then recorded as displayed on the application object.
     */
    @Override
    public void displayNotice(Context context, final Intent intent) {
	    Bundle extras = intent.getExtras();
       if (extras != null) {
          String noticeId = extras.getString("notice_id"),
                 itemId = extras.getString("item_id"),
                 action = extras.getString("action"),
                 usersIds = extras.getString("users_ids"),
                 createdAt = extras.getString("created_at"),
                 body = extras.getString("body"),
                 message = extras.getString("message");
          if (iSelectedSubTab != R.id.btnNotices) {
             super.displayNotice(context, intent);
          } else {
                Notice newNotice = new Notice();
                newNotice.setItemId(itemId);
                newNotice.setBody(body);
                newNotice.setAction(action);
                newNotice.setCreatedAt(createdAt);
                notices.add(0, newNotice);
                noticeAdapter.notifyDataSetChanged();
                // mark notice as displayed
                RenroraApplication waluuapp = (RenroraApplication)context.getApplicationContext();
                waluuapp.addNoticeDisplayed(noticeId);
          }
       }
    }

    /**
     * Runs the credential check off the UI thread, with params[0] as login and params[1] as
     * password. It yields an empty string on success or the localized error text, and delivers the
     * result to postExecuteCheckCredentials on the UI thread.
     */
    private class CheckCredentials extends AsyncTask<String, Void, String> {
      @Override
       protected String doInBackground(String... params) {
          boolean ret = renrora.checkCredentials(params[0], params[1]);
         return ret ? "" : getResources().getString(R.string.session_create_error);
      }

      @Override
         protected void onPostExecute(String response) {
         postExecuteCheckCredentials(response);
      }
   }
}
