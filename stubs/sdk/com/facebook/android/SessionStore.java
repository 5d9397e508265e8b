// Stand-in for the Facebook Android SDK sample's SessionStore: the stand-in Facebook has no session, so there is nothing to keep.
package com.facebook.android;

import android.content.Context;

public class SessionStore {

	/**
	 * Keeps nothing; the sample writes the access token and expiry to SharedPreferences.
	 */
	public static void save(Facebook session, Context context) {
	}

	public static void clear(Context context) {
	}
}
