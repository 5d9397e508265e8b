/*
 * Holds one process-wide copy of the user's messages and notices, filled by background GET
 * requests and read by screens through the public lists and counters. build must be called first;
 * until then, or while the session is not valid, loads do nothing. Each load sets a loading flag.
 * When it ends it clears that flag, refills the list in place, marks it synced, recounts unread
 * entries against the last-checked time in shared preferences, and broadcasts the new size. A
 * synced list is not loaded again unless forced, and clear resets the lists and the sync state.
 */
package com.renrora.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Http;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.Pojo;

import org.apache.http.HttpResponse;

import java.util.ArrayList;

/**
 * The logged-in user's messages and notices, loaded in the background and shared by every screen
 * (the adapters hold mDms and mNotices, so these lists are only refilled), with their unread counts.
 * Each load ends in an UPDATE_LIST broadcast (updated_type "dms" or "notices", updated_type_cpt the size).
 */
public class RenroraSession {
	public static final String TAG = "RenroraSession";
	public static final String UPDATE_LIST = "com.renrora.android.engine.UPDATE_LIST";

	private static RenroraSession instance;

	public final ArrayList<Dm> mDms = new ArrayList<Dm>();
	public final ArrayList<Notice> mNotices = new ArrayList<Notice>();
	public boolean mBlDmsLoading = false;
	public boolean mBlNoticesLoading = false;
	public boolean mBlDmsSync = false;
	public boolean mBlNoticesSync = false;
	public boolean mBlShowDialogDmsOnResume = false;
	public int mIDmsUnreadCount = 0;
	public int mINoticesUnreadCount = 0;

	protected Renrora renrora;
	protected Activity activity;

	public static synchronized RenroraSession getInstance() {
		if (instance == null) instance = new RenroraSession();
		return instance;
	}

	public void build(Renrora renrora, Activity activity) {
		this.renrora = renrora;
		this.activity = activity;
	}

	protected boolean isLogged() {
		return renrora != null && activity != null && renrora.isSessionValid();
	}

	public void loadDms() {
		loadDms(false);
	}

	public void loadDms(boolean force) {
		// Skipped when logged out, when already loading, or when already synced unless force is
		// true.
		if (!isLogged() || mBlDmsLoading || (mBlDmsSync && !force)) return;
		mBlDmsLoading = true;
		// The current user's auth is sent with the request.
		new LoadTask(true).execute(new Http("GET", "http://www.social-app.example/api/dms.xml", new Bundle(), renrora.getCurrentUser().getAuth()));
	}

	public void loadNotices() {
		loadNotices(false);
	}

	public void loadNotices(boolean force) {
		if (!isLogged() || mBlNoticesLoading || (mBlNoticesSync && !force)) return;
		mBlNoticesLoading = true;
		Bundle params = new Bundle();
		params.putString("per_page", "40");
		new LoadTask(false).execute(new Http("GET", "https://" + renrora.getCurrentService().getHost() + "/api/notices.xml", params, renrora.getCurrentUser().getAuth()));
	}

	public void computeUnreadDms() {
		String me = isLogged() ? renrora.getCurrentUser().getId() : "";
		int count = 0;
		for (Dm dm : mDms) {
			// The user's own messages are never counted as unread.
			if (!dm.getUserId().equals(me) && isNewerThan(dm, "dms_last_checked_at")) count++;
		}
		mIDmsUnreadCount = count;
	}

	public void computeUnreadNotices() {
		int count = 0;
		for (Notice notice : mNotices) {
			if (isNewerThan(notice, "notices_last_checked_at")) count++;
		}
		mINoticesUnreadCount = count;
	}

	/** Created after the time (seconds) kept in the session param (CommonActivityHelper's "common_session"). */
	protected boolean isNewerThan(Pojo pojo, String param) {
		// Stays 0 when the preference is missing or cannot be parsed, so every dated entry counts
		// as new.
		long lastChecked = 0;
		try {
			lastChecked = Long.parseLong(activity.getSharedPreferences("common_session", Context.MODE_PRIVATE).getString(param, "0"));
		} catch (Exception e) {
			// never checked
		}
		long since = ApiHelpers.getSecondsSince(pojo.get("created_at"));
		// The creation time is now minus the age. With now at 1000 and an age of 100 it is 900,
		// which is new against a check at 850; a negative age is never new.
		return since >= 0 && System.currentTimeMillis() / 1000 - since > lastChecked;
	}

	/**
	 * Loading flags are left as they are, so a request in flight still clears its own flag when it
	 * ends.
	 */
	public void clear() {
		mDms.clear();
		mNotices.clear();
		mBlDmsSync = false;
		mBlNoticesSync = false;
		mBlShowDialogDmsOnResume = false;
		mIDmsUnreadCount = 0;
		mINoticesUnreadCount = 0;
	}

	/**
	 * Broadcast through the activity given to build.
	 */
	protected void sendUpdate(String type, int count) {
		Intent intent = new Intent(UPDATE_LIST);
		intent.putExtra("updated_type", type);
		intent.putExtra("updated_type_cpt", count);
		activity.sendBroadcast(intent);
	}

	private class LoadTask extends AsyncTask<Http, Void, RenroraResponse> {
		/**
		 * Decides which list the result fills and which loading flag is cleared.
		 */
		private final boolean dms;

		LoadTask(boolean dms) {
			this.dms = dms;
		}

		@Override
		protected RenroraResponse doInBackground(Http... http) {
			// No response gives null, which onPostExecute treats as a failure.
			HttpResponse response = http[0].execute();
			if (response == null) return null;
			RenroraResponse wresponse = new RenroraResponse(response);
			wresponse.parse();
			return wresponse;
		}

		@Override
		protected void onPostExecute(RenroraResponse result) {
			// The flag is cleared before any check, so a failed or dropped load does not block the
			// next one.
			if (dms) mBlDmsLoading = false;
			else mBlNoticesLoading = false;
			// A result that arrives after logout is dropped, and the lists stay as they were.
			if (result == null || !isLogged()) {
				Log.d(TAG, "load " + (dms ? "dms" : "notices") + " failed");
				return;
			}
			if (dms) {
				// Refilled in place because the lists are final and shared by every screen.
				mDms.clear();
				mDms.addAll(result.getDms());
				// Marked synced only on success, so later loads without force are skipped until
				// clear runs.
				mBlDmsSync = true;
				computeUnreadDms();
				sendUpdate("dms", mDms.size());
			} else {
				mNotices.clear();
				mNotices.addAll(result.getNotices());
				mBlNoticesSync = true;
				computeUnreadNotices();
				sendUpdate("notices", mNotices.size());
			}
		}
	}
}
