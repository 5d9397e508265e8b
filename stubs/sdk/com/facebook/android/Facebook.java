// Stand-in for the Facebook Android SDK's Facebook class: there is never a session, so the app's sharing goes to its error paths.
package com.facebook.android;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		// Always false here; the SDK answers true while a valid access token is set.
		return false;
	}

	/** No login dialog: the listener is told the user cancelled. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onCancel();
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		throw new IOException("no Facebook session");
	}
}
