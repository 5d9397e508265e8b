/*
 * Static helpers shared by the activities: typed access to named private SharedPreferences, build
 * flags read from string resources, dp conversion and small text helpers, and context-menu
 * trimming by the current user's relation to another user. They also cover network and device
 * queries, a cache folder on the storage root, repeating alarms at 18:00, push registration with
 * the server, and ad views added to or removed from a container. Nothing is kept between calls
 * except the compiled item-url pattern. The alarm helpers rebuild equal PendingIntents so that
 * removing an alarm cancels the one that setting scheduled.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import com.smartadserver.android.library.ui.SASAdView;
import com.swelen.ads.SwelenAdView;
import com.renrora.api.Http;
import com.renrora.api.Renrora;
import com.renrora.api.pojo.User;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

public class ActivityHelper {
	public static final String TAG = "ActivityHelper";

	public static final String PUB_TAG = "pub";
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; checkFreeSpace compares the usable space of the storage
	 * root against it.
	 */
	public static final long MIN_FREE_SPACE = 5 * 1024 * 1024;
	// "/123", "/items/123-some-slug", "http://host/items/123?x" -> 123
	private static final Pattern ITEM_URL = Pattern.compile("^(?:[a-z]+://[^/]+)?(?:/items)?/(\\d+)(?:[-./?#].*)?$");

	/*
	 * Preferences
	 */

	private static SharedPreferences prefs(Context context, String name) {
		// MODE_PRIVATE limits the file to this app; each name is its own preferences file, so the
		// same key under two names holds two separate values.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getPreference(Context context, String name, String key) {
		// A missing key reads as the empty string, never null, so a caller can't tell it apart
		// from a stored empty value.
		return prefs(context, name).getString(key, "");
	}

	public static void addPreference(Context context, String name, String key, String value) {
		// commit() writes synchronously and blocks until the file is saved.
		prefs(context, name).edit().putString(key, value).commit();
	}

	public static int getIntPreference(Context context, String name, String key) {
		return getIntPreference(context, name, key, 0);
	}

	public static int getIntPreference(Context context, String name, String key, int defValue) {
		return prefs(context, name).getInt(key, defValue);
	}

	public static void addIntPreference(Context context, String name, String key, int value) {
		prefs(context, name).edit().putInt(key, value).commit();
	}

	public static long getLongPreference(Context context, String name, String key) {
		return prefs(context, name).getLong(key, 0);
	}

	public static boolean getBooleanPreference(Context context, String name, String key, boolean defValue) {
		return prefs(context, name).getBoolean(key, defValue);
	}

	public static void addBooleanPreference(Context context, String name, String key, boolean value) {
		prefs(context, name).edit().putBoolean(key, value).commit();
	}

	/*
	 * Build flags (config strings)
	 */

	private static boolean isTrue(Context context, int resId) {
		try {
			// Only the exact text "true" counts; any other text, or a lookup that throws, reads as
			// false.
			return "true".equals(context.getString(resId));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isMashup(Context context) {
		return isTrue(context, R.string.mashup);
	}

	public static boolean isOrangeMarket(Context context) {
		return isTrue(context, R.string.orange_market);
	}

	public static boolean isPremium(Context context) {
		return isTrue(context, R.string.premium);
	}

	/*
	 * Display
	 */

	public static int getDp2Pixels(Context context, int dp) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 33 dp at
		// density 1.5 gives 49.5 + 0.5 = 50 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getDp(Context context, int dp) {
		return getDp2Pixels(context, dp);
	}

	public static int getGenderResource(User user) {
		// A null user, or one who is not female, gets the male icon.
		return (user != null && user.isFemale()) ? R.drawable.icon_female : R.drawable.icon_male;
	}

	public static String pluralize(int count, String singular, String plural) {
		// Counts of -1, 0 and 1 take the singular form: pluralize(0, "item", "items") gives "0
		// item", and pluralize(2, "item", "items") gives "2 items".
		return count + " " + (Math.abs(count) <= 1 ? singular : plural);
	}

	public static String getTodayString() {
		// Today's date in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static void closeKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when the view is null; the view only supplies the window token the keyboard
		// is attached to.
		if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Item id of an item url or path of the app's host ("" when none).
	 */
	public static String extractItemIdFromUrl(String url) {
		if (url == null) return "";
		// Surrounding spaces are trimmed first; matches() needs the whole string to fit, so a path
		// with other segments before the id gives "".
		Matcher m = ITEM_URL.matcher(url.trim());
		return m.matches() ? m.group(1) : "";
	}

	/**
	 * Leaves in an inflated item_context_menu the entries that the current user can use on the given user:
	 * follow or unfollow, block or unblock, flag (none for oneself or without a session).
	 */
	public static void personalizeMenu(Menu menu, Renrora renrora, String userId, int groupId) {
		// other is true only with a valid session and another user's id; short-circuiting means
		// getCurrentUser() is never reached without a session.
		boolean other = renrora.isSessionValid() && userId != null && !userId.equals(renrora.getCurrentUser().getId());
		boolean following = other && renrora.getCurrentUser().isFollowing(userId), blocked = other && renrora.getCurrentUser().hasBlocked(userId);
		int[] ids = { R.id.cm_follows_create, R.id.cm_follows_destroy, R.id.cm_users_block_create, R.id.cm_users_block_destroy, R.id.cm_flags_user_create };
		// keep[i] decides ids[i]. For another user who is followed and not blocked, follows_create
		// and block_destroy are removed, while follows_destroy, block_create and the flag entry
		// stay. For oneself or with no session, all five are removed.
		boolean[] keep = { other && !following, following, other && !blocked, blocked, other };
		for (int i = 0; i < ids.length; i++) {
			// Menu.removeItem ignores ids that are not in the menu.
			if (!keep[i]) menu.removeItem(ids[i]);
		}
		// group 1: a user's menu, without the entries about an item
		if (groupId == 1) {
			for (int id : new int[] { R.id.cm_votes_create_for, R.id.cm_comments_create, R.id.cm_share, R.id.cm_copy, R.id.cm_flags_item_create, R.id.cm_items_destroy, R.id.cm_refresh }) menu.removeItem(id);
		}
	}

	/*
	 * Device
	 */

	public static boolean checkConnexion(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() is null with no default network; only CONNECTED counts, so a
		// network that is still connecting shows the toast and returns false.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		Toast.makeText(activity, activity.getResources().getString(R.string.must_be_connected), Toast.LENGTH_LONG).show();
		return false;
	}

	public static String getAndroidUniqueId(Activity activity) {
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing id becomes "", so callers never get null.
		return id != null ? id : "";
	}

	public static String getAppNameAndVersion(Activity activity) {
		// Stays "X" when the package info or its version name can't be read.
		String version = "X";
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			if (info.versionName != null) version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For example "/AppName/1.2".
		return "/" + activity.getString(R.string.app_name) + "/" + version;
	}

	public static boolean createShortcut(RenroraActivity activity) {
		try {
			Intent shortcutIntent = new Intent(activity, RenroraTabActivity.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			// The launcher's install-shortcut broadcast; the shortcut itself launches
			// RenroraTabActivity with ACTION_MAIN.
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(activity, activity.getApplicationInfo().icon));
			// Setting "duplicate" to false asks the launcher not to add a second icon when one
			// already exists.
			intent.putExtra("duplicate", false);
			activity.sendBroadcast(intent);
			// true means only that the broadcast was sent, not that a launcher added the shortcut.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * Storage
	 */

	private static File getRootDir(Context context) {
		// External storage is used only when it is mounted read-write; otherwise the app's
		// internal files folder is used, and the cache and stored text move with it.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		return context.getFilesDir();
	}

	private static File getRenroraCacheDir() {
		return new File(getRootDir(RenroraApplication.getInstance()), "renrora/cache");
	}

	public static boolean checkRenroraCacheDir() {
		File dir = getRenroraCacheDir();
		// true if the folder already exists or was just created along with its parents.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void removeRenroraCacheDir() {
		delete(getRenroraCacheDir());
	}

	private static void delete(File file) {
		// listFiles() is null for a plain file or an unreadable folder, which ends the recursion.
		// Children are deleted first because File.delete() fails on a non-empty folder. Any delete
		// failure is ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}

	/**
	 * Frees the cache folder when the storage runs low.
	 */
	public static boolean checkFreeSpace(Activity activity) {
		// Measures the same root that the cache folder lives under.
		if (getRootDir(activity).getUsableSpace() >= MIN_FREE_SPACE) return true;
		Log.w(TAG, "low free space: cache removed");
		removeRenroraCacheDir();
		// Returns false even though the cache was just removed; a caller gets true only on a later
		// check once space is free.
		return false;
	}

	public static boolean storeTextOnSD(Context context, String folder, String fileName, String text) {
		File dir = new File(getRootDir(context), folder);
		// Creates the folder and its parents when missing, and gives false if that fails.
		if (!dir.isDirectory() && !dir.mkdirs()) return false;
		try {
			// FileWriter replaces any existing file and writes with the platform default charset.
			FileWriter writer = new FileWriter(new File(dir, fileName));
			writer.write(text);
			writer.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * Top alarms: AlarmReceiver posts the daily (24h) or weekly (7d) notification
	 */

	private static PendingIntent getAlarmIntent(Context context, String subtab) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Using the subtab as the action makes the daily and weekly intents differ under
		// Intent.filterEquals, which ignores extras. Otherwise, with the same request code 0, they
		// would share one PendingIntent, and FLAG_UPDATE_CURRENT would only swap its extra.
		intent.setAction(subtab);
		intent.putExtra("subtab", subtab);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void setAlarm(Context context, String subtab, Calendar first, long interval) {
		first.set(Calendar.HOUR_OF_DAY, 18);
		first.set(Calendar.MINUTE, 0);
		first.set(Calendar.SECOND, 0);
		// A time already past moves one interval ahead: setting the daily alarm at 20:00 puts its
		// first run at 18:00 tomorrow.
		if (first.getTimeInMillis() <= System.currentTimeMillis()) first.setTimeInMillis(first.getTimeInMillis() + interval);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device; setting again with an equal PendingIntent replaces the
		// earlier alarm for that subtab.
		am.setRepeating(AlarmManager.RTC_WAKEUP, first.getTimeInMillis(), interval, getAlarmIntent(context, subtab));
	}

	private static void removeAlarm(Context context, String subtab) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// cancel() matches an equal PendingIntent, which is why it is rebuilt here exactly as
		// setAlarm built it.
		am.cancel(getAlarmIntent(context, subtab));
	}

	public static void setDailyAlarm(Context context) {
		setAlarm(context, "24h", Calendar.getInstance(), AlarmManager.INTERVAL_DAY);
	}

	public static void setWeeklyAlarm(Context context) {
		Calendar first = Calendar.getInstance();
		// Moves to the Sunday of the current calendar week, which depends on the locale's first
		// day of week; setAlarm adds 7 days if that Sunday's 18:00 has passed.
		first.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		setAlarm(context, "7d", first, 7 * AlarmManager.INTERVAL_DAY);
	}

	public static void removeDailyAlarm(Context context) {
		removeAlarm(context, "24h");
	}

	public static void removeWeeklyAlarm(Context context) {
		removeAlarm(context, "7d");
	}

	/*
	 * Push registration
	 */

	public static boolean registerOnServer(Context context, String regId) {
		Renrora renrora = RenroraTabActivity.getRenrora(context);
		// Without a session nothing is sent and the result is false.
		if (!renrora.isSessionValid()) return false;
		Bundle params = new Bundle();
		params.putString("registration_id", regId);
		HttpResponse response = new Http().execute("POST", "http://www.social-app.example/api/registrations.xml",
				params, renrora.getCurrentUser().getAuth());
		// Any 2xx status counts, since 201 / 100 == 2. A null response or any other status leaves
		// the GCM registered-on-server flag unchanged and returns false.
		if (response != null && response.getStatusLine().getStatusCode() / 100 == 2) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		}
		return false;
	}

	/*
	 * Ads
	 */

	public static void addAdmob(RenroraActivity activity, ViewGroup vg, int width, String adUnitId) {
		AdView adView = new AdView(activity, adUnitId);
		// A fixed 50 dp height at the given width.
		adView.setLayoutParams(new ViewGroup.LayoutParams(width, getDp(activity, 50)));
		vg.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * Shows a house ad: its image (or its text) opening its link.
	 */
	public static void addPub(final RenroraActivity activity, ViewGroup vg, int width, final Pub pub) {
		View v;
		// A non-empty image url is shown through the activity's ImageLoader; otherwise the view
		// shows the ad's text.
		if (pub.image.length() > 0) {
			ImageView iv = new ImageView(activity);
			activity.getImageLoader().DisplayImage(pub.image, iv);
			v = iv;
		} else {
			TextView tv = new TextView(activity);
			tv.setText(pub.text);
			v = tv;
		}
		// House ads are plain views, so this tag is what lets removeAd find them.
		v.setTag(PUB_TAG);
		v.setLayoutParams(new ViewGroup.LayoutParams(width, getDp(activity, 50)));
		// Without a link the view gets no click listener.
		if (pub.link.length() > 0) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.startActivityByUrl(pub.link);
				}
			});
		}
		vg.addView(v);
	}

	public static void removeAd(ViewGroup vg) {
		// Walks backwards so that removing child i doesn't shift the children still to be visited.
		for (int i = vg.getChildCount() - 1; i >= 0; i--) {
			View v = vg.getChildAt(i);
			if (v instanceof AdView || v instanceof SASAdView || v instanceof SwelenAdView || PUB_TAG.equals(v.getTag())) {
				vg.removeViewAt(i);
			}
		}
	}
}
