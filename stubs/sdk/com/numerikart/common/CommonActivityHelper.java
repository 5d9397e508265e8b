// Stand-in for the com.numerikart.common library's CommonActivityHelper: session params are held in memory
// and written to the app's SharedPreferences ("common_session") by storeSession().
package com.numerikart.common;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonActivityHelper {
	private static final Map<String, String> sSessionParams = new HashMap<String, String>();

	public static synchronized void setSessionParam(Context context, String key, String value) {
		sSessionParams.put(key, value);
	}

	public static synchronized void storeSession(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("common_session", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> e : sSessionParams.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.commit();
	}
}
