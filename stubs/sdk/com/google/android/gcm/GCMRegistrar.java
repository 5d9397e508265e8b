// Stand-in for Google Cloud Messaging's GCMRegistrar: register() hands back a generated opaque registration id,
// kept with the registered-on-server flag in the app's SharedPreferences.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * register() stores its id at once, whatever the sender id; unlike GCM, no intent is sent and no
 * onRegistered callback follows, and checkDevice() never throws.
 */
public final class GCMRegistrar {
	private static final String PREFS = "gcm";
	private static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";

	public static void checkDevice(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	public static void register(Context context, String senderId) {
		prefs(context).edit().putString(REG_ID, UUID.randomUUID().toString().replace("-", "")).commit();
	}

	public static void unregister(Context context) {
		prefs(context).edit().remove(REG_ID).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	public static void onDestroy(Context context) {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
