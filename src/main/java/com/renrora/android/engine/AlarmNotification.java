package com.renrora.android.engine;

/**
 * The last notif that AlarmReceiver posted: its creation date, saved as text.
 */
public class AlarmNotification {
	public String createdAt;

	@Override
	public String toString() {
		return createdAt != null ? createdAt : "";
	}
}
