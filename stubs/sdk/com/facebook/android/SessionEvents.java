// Stand-in for the Facebook Android SDK sample's SessionEvents: no listener is ever registered, so the events go nowhere.
package com.facebook.android;

public class SessionEvents {

	public interface AuthListener {
		public void onAuthSucceed();
		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();
		public void onLogoutFinish();
	}

	public static void onLoginSuccess() {
	}

	public static void onLoginError(String error) {
	}
}
