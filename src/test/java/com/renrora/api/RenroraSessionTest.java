/*
 * Logs in against the test server and saves the session from the activity. It then checks that a
 * new Renrora built from the application context comes back with a valid session, the same user
 * and the password.
 */
package com.renrora.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.renrora.android.engine.TestSupport;

/** A login checked by the API server is kept across a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class RenroraSessionTest {

	@Test
	public void sessionKeptAcrossRestart() throws Exception {
		TestSupport.startServer();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Renrora renrora = new Renrora(activity);
		// A wrong password must be refused before the right one is accepted on the same instance.
		assertFalse(renrora.checkCredentials("rtfm", "mauvais"));
		assertTrue(renrora.checkCredentials("rtfm", "lisezmoi"));
		renrora.saveSession(activity);

		// A second instance stands for the restarted app and must read back what saveSession()
		// stored.
		Renrora restarted = new Renrora(activity.getApplicationContext());
		assertTrue(restarted.isSessionValid());
		assertEquals("2", restarted.getCurrentUser().getId());
		assertEquals("Paris", restarted.getCurrentUser().getLocation());
		assertEquals("lisezmoi", restarted.getPassword());
	}
}
