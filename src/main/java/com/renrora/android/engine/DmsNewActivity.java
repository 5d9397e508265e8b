/*
 * The submit button sends the login and body fields, with the locale and the current user's auth,
 * as a POST run by a BackgroundTask. The reply is judged in postExecuteDmsCreate, which either
 * closes the screen or shows the server's error and keeps the form.
 */
package com.renrora.android.engine;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;

/**
 * Writes a message to a user given by login; a sent message ends it with RESULT_OK (the Me tab then
 * shows its messages), an error of the server is shown and the form kept.
 */
public class DmsNewActivity extends RenroraActivity {
	public static final String TAG = "DmsNewActivity";

	protected EditText etDmNewToUserLogin;
	protected EditText etDmsBody;

	public DmsNewActivity() {
		iMainLayout = R.layout.dm_new;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		etDmNewToUserLogin = (EditText) findViewById(R.id.etDmNewToUserLogin);
		etDmsBody = (EditText) findViewById(R.id.etDmsBody);
	}

	public void onBtnSubmitClicked(View v) {
		Log.i(TAG, "onBtnSubmitClicked");
		// Nothing is built or sent when offline or without a session.
		if (checkConnexion() && checkSession()) {
			Bundle params = new Bundle();
			addLocale(params);
			params.putString("to_user_login", etDmNewToUserLogin.getText().toString());
			params.putString("body", etDmsBody.getText().toString());
			ActivityHelper.closeKeyboard(this, v);

			Http http = new Http("POST", "https://www.chatapp.example/api/dms.xml", params, renrora.getCurrentUser().getAuth());
			new BackgroundTask().execute(41, http);
			// This toast appears as soon as the request is queued, before any answer arrives.
			Toast.makeText(getBaseContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
		}
	}

	public void onBtnCancelClicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void postExecuteDmsCreate(RenroraResponse wresponse) {
		String errorMessage = wresponse.getErrorsMessagesString();
		// An empty error string means success. On error the fields keep their text, so the user
		// can correct them and send again.
		if (errorMessage.equals("")) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.dm_created), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
