/*
 * Fills SignUpActivity's form, submits it through btnSubmitHandler against the stub server, and
 * reads either the error text in tvResponse or the activity that was started. submit clears
 * tvResponse first, so its wait ends only on a new error or when the activity finishes. Each test
 * builds RenroraTabActivity before the sign-up screen, and checks success both on the stub's user
 * row and on a new Renrora client that reads the saved session.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sign up over https: the server's errors show on the form; success saves the session and opens the profile edit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class SignUpActivityTest {

	static String submit(SignUpActivity up, String login, String password, String email) throws Exception {
		TextView tvResponse = (TextView) up.findViewById(R.id.tvResponse);
		tvResponse.setText("");
		((EditText) up.findViewById(R.id.etLogin)).setText(login);
		((EditText) up.findViewById(R.id.etPassword)).setText(password);
		((EditText) up.findViewById(R.id.etEmail)).setText(email);
		up.btnSubmitHandler(up.findViewById(R.id.btnSignUp));
		// Success leaves tvResponse empty and finishes the activity, while failure writes the
		// error there; either one ends the wait.
		TestSupport.waitFor(() -> tvResponse.getText().length() > 0 || up.isFinishing());
		return tvResponse.getText().toString();
	}

	@Test
	public void signsUpAndOpensTheProfileEdit() throws Exception {
		ApiServer server = TestSupport.startServer();
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
		SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		assertEquals("", submit(up, "nouveau_geek", "secret", "nouveau@mail.example"));
		Intent next = shadowOf(up).getNextStartedActivity();
		assertEquals(UserEditActivity.class.getName(), next.getComponent().getClassName());
		// The profile edit gets screen1 set to invite and screen2 set to follow.
		assertEquals("invite follow", next.getStringExtra("screen1") + " " + next.getStringExtra("screen2"));
		// The server row for the new login holds the email that was submitted.
		assertEquals("nouveau@mail.example", server.store.find("user", "login", "nouveau_geek").get("email"));
		// the session is saved: a new client reads it back
		Renrora restarted = new Renrora(RuntimeEnvironment.getApplication());
		assertEquals("nouveau_geek secret", restarted.getLogin() + " " + restarted.getPassword());
	}

	@Test
	public void showsTheServersErrors() throws Exception {
		TestSupport.startServer();
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
		SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		assertEquals("Création du compte impossible : Ce pseudo est déjà pris.", submit(up, "rtfm", "secret", "autre@mail.example"));
		// Both errors share the same prefix; an empty email returns the required-fields message
		// instead of reaching the taken-login check, since sans_mail is not in the seed.
		assertEquals("Création du compte impossible : Pseudo, mot de passe et e-mail sont obligatoires.", submit(up, "sans_mail", "secret", ""));
	}
}
