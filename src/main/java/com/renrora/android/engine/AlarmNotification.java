package com.renrora.android.engine;

import android.content.Context;

import com.renrora.api.ApiHelpers;

import java.io.File;
import java.io.FileInputStream;

/**
 * The last notif that AlarmReceiver posted: its creation date, saved as text.
 */
public class AlarmNotification {
	public String createdAt;

	/** The one AlarmReceiver.retrieveNotif saved last (file "tmp" of the renrora folder); createdAt null when none. */
	public static AlarmNotification load(Context context) {
		AlarmNotification al = new AlarmNotification();
		try {
			// Read from the app's private files dir, not from external storage. Trimmed so a
			// trailing newline doesn't count; a missing or unreadable file gives null.
			FileInputStream in = new FileInputStream(new File(new File(context.getFilesDir(), "renrora"), "tmp"));
			al.createdAt = ApiHelpers.inputStreamToString(in).trim();
			in.close();
		} catch (Exception e) {
			al.createdAt = null;
		}
		return al;
	}

	@Override
	public String toString() {
		return createdAt != null ? createdAt : "";
	}
}
