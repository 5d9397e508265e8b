/*
 * Drives ParametersActivity under Robolectric against a fresh ApiServer stub from
 * TestSupport.startServer, and checks both the screen (toasts, visible panels, list rows) and the
 * rows the stub stores. The helpers open, logIn, text and click build the activity, send
 * credentials through the Enter key, read a TextView, and press a dialog button and then drain the
 * main looper. To act out an app restart, a test sets RenroraTabActivity.renrora to null and opens
 * the activity again, so the activity must rebuild its client from what was saved. Background
 * answers are awaited with TestSupport.waitFor, which idles the main looper until a condition
 * holds or ten seconds pass.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.renrora.android.engine.Consts.PurchaseState;
import com.renrora.stub.ApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Me tab's account jobs: log in and out, the profile, the forgotten password, account deletion, settings, credits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class ParametersActivityTest {

	/**
	 * setup() runs create, start and resume and attaches the views, so callers can use
	 * findViewById on the returned activity at once.
	 */
	static ParametersActivity open() {
		return Robolectric.buildActivity(ParametersActivity.class).setup().get();
	}

	/** Types the credentials and presses Enter in the password field; waits for the answer's toast. */
	static ParametersActivity logIn(String login, String password) throws Exception {
		ParametersActivity me = open();
		((EditText) me.findViewById(R.id.etLogin)).setText(login);
		EditText etPassword = (EditText) me.findViewById(R.id.etPassword);
		etPassword.setText(password);
		// Only an Enter ACTION_DOWN is sent, so the login must start from the password field's key
		// handling rather than from a button click.
		etPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Success and failure both end in a toast, so waiting for any toast text covers either
		// answer; call this before any other toast in the test, because an earlier toast would end
		// the wait at once.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return me;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper after the click runs any work the button posted, so a dialog or toast
	 * it opens is already there when the caller looks for it.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void logsInShowsTheProfileAndStaysLoggedInAfterARestart() throws Exception {
		ApiServer server = TestSupport.startServer();
		// Gives the device a fixed ANDROID_ID so the test can check later that logging in stores
		// it on the server as the user's mobile_id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ParametersActivity me = logIn("rtfm", "lisezmoi");
		assertEquals("Bienvenue rtfm !", ShadowToast.getTextOfLatestToast());
		assertEquals("@rtfm Marc Crédits : 40", text(me, R.id.userShowInfosLogin) + " " + text(me, R.id.userShowInfosName) + " " + text(me, R.id.tvUserCredits));
		List<String> fields = new ArrayList<String>();
		ListAdapter adapter = ((ListView) me.findViewById(R.id.lvUserFields)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items that are not Field are skipped, so only field values are compared, in
			// adapter order.
			if (adapter.getItem(i) instanceof Field) fields.add(((Field) adapter.getItem(i)).value);
		}
		assertEquals(List.of("rtfm", "Marc", "1985-11-02", "Homme", "Paris", "510", "2", "0", "0"), fields);
		assertEquals(View.VISIBLE, me.findViewById(R.id.rlLogged).getVisibility());
		// The mobile_id update arrives after the login toast, hence a wait instead of a plain
		// assert; id 2 is this login's row in the seed.
		TestSupport.waitFor(() -> "0123456789abcdef".equals(server.store.find("user", "id", "2").get("mobile_id")));

		// a restart reads the saved session, checks it again and registers the device for push notices
		RenroraTabActivity.renrora = null;
		// With the shared client cleared, this instance has to rebuild the session from what the
		// login saved.
		ParametersActivity again = open();
		// Both the server's registration row and GCMRegistrar's local flag are required, because
		// either one alone can hold before registration has fully finished.
		TestSupport.waitFor(() -> !server.store.where("registration", "user_id", "2").isEmpty() && GCMRegistrar.isRegisteredOnServer(again));
		// The registration id that the device keeps must match the one stored for user 2.
		assertEquals(GCMRegistrar.getRegistrationId(again), server.store.where("registration", "user_id", "2").get(0).get("registration_id"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.rlLogged).getVisibility());
		assertEquals("@rtfm", text(again, R.id.userShowInfosLogin));
	}

	@Test
	public void wrongCredentialsStayLoggedOut() throws Exception {
		TestSupport.startServer();
		// A wrong password keeps the session invalid and leaves the not-logged panel showing.
		ParametersActivity me = logIn("rtfm", "mauvais");
		assertEquals("Pseudo ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
		assertFalse(RenroraTabActivity.renrora.isSessionValid());
		assertEquals(View.VISIBLE, me.findViewById(R.id.svNotLogged).getVisibility());
	}

	@Test
	public void anIncompleteProfileIsSentToTheProfileEdit() throws Exception {
		ApiServer server = TestSupport.startServer();
		// Removing the birthday of user 3 makes that profile incomplete; the prompt is looked for
		// on the reopened activity.
		server.store.find("user", "id", "3").remove("birthday");
		logIn("kernel_panic", "reboot42");
		RenroraTabActivity.renrora = null;
		ParametersActivity again = open();
		TestSupport.waitFor(() -> "Complétez votre profil : sexe et date de naissance".equals(ShadowToast.getTextOfLatestToast()));
		// getNextStartedActivity returns the oldest intent not yet read, so the profile edit must
		// be the first activity this instance started.
		assertEquals(UserEditActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logsOutAndUnregistersThePush() throws Exception {
		ApiServer server = TestSupport.startServer();
		ParametersActivity me = logIn("pebkac", "azerty");
		// Push registration is started by hand here instead of through a restart, and is awaited
		// before the logout.
		me.gcmRegistering();
		TestSupport.waitFor(() -> GCMRegistrar.isRegisteredOnServer(me));
		me.btnSessionDestroy(me.findViewById(R.id.btnSessionDestroy));
		// User 4 is this login's seed row; logging out must delete its registration rows on the
		// server.
		TestSupport.waitFor(() -> server.store.where("registration", "user_id", "4").isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(me));
		assertFalse(RenroraTabActivity.renrora.isSessionValid());
		assertEquals(View.VISIBLE, me.findViewById(R.id.svNotLogged).getVisibility());
		RenroraTabActivity.renrora = null;
		// A fresh open after clearing the client still shows the logged-out panel, which proves
		// the saved session was erased too.
		assertEquals(View.VISIBLE, open().findViewById(R.id.svNotLogged).getVisibility());
	}

	@Test
	public void forgottenPasswordForAKnownAndAnUnknownEmail() throws Exception {
		TestSupport.startServer();
		ParametersActivity me = open();
		List<String> answers = new ArrayList<String>();
		for (String email : new String[] { "rtfm@mail.example", "personne@mail.example" }) {
			// Resetting before each round makes shownToastCount count only this email's toasts.
			ShadowToast.reset();
			me.onBtnUsersForgotPasswordNew(null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.etUsersForgotPasswordNewEmail)).setText(email);
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			// Each submission shows exactly two toasts, and the later one carries the server's
			// answer.
			TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
			answers.add(ShadowToast.getTextOfLatestToast());
			// Only the first, known email also opens a dialog, and its message is recorded right
			// after its toast.
			if (answers.size() == 1) answers.add(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// Expected order: the known email's toast, then its dialog message, then the unknown
		// email's toast.
		assertEquals(List.of("E-mail envoyé", me.getString(R.string.email_sent_message), "Aucun membre n'a cette adresse e-mail."), answers);
	}

	@Test
	public void deletesTheAccountAfterTwoConfirmations() throws Exception {
		ApiServer server = TestSupport.startServer();
		ParametersActivity me = logIn("pebkac", "azerty");
		// Deleting asks for confirmation twice; each click confirms the dialog that the step
		// before made the latest.
		me.onBtnUsersDestroyClicked(null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> "Compte supprimé".equals(ShadowToast.getTextOfLatestToast()));
		// The seed user is gone from the store, and locally the session is invalid and the
		// logged-out panel shows.
		assertNull(server.store.find("user", "login", "pebkac"));
		assertFalse(RenroraTabActivity.renrora.isSessionValid());
		assertEquals(View.VISIBLE, me.findViewById(R.id.svNotLogged).getVisibility());
	}

	@Test
	public void theStopNotificationsCheckboxTogglesTheSetting() throws Exception {
		TestSupport.startServer();
		ParametersActivity me = open();
		CheckBox cb = (CheckBox) me.findViewById(R.id.cbStopPushNotification);
		// The box means stop, so checking it stores 0 in push_notifications_allowed and unchecking
		// it stores 1 again; the default 1 given to the read means only the checked state proves
		// that a write happened.
		cb.performClick();
		assertEquals(0, ActivityHelper.getIntPreference(me, "settings", "push_notifications_allowed", 1));
		assertTrue(cb.isChecked());
		cb.performClick();
		assertEquals(1, ActivityHelper.getIntPreference(me, "settings", "push_notifications_allowed", 1));
		assertFalse(cb.isChecked());
	}

	@Test
	public void theCreditsPacksOpenTheShopWithTheirProductAndAmount() throws Exception {
		TestSupport.startServer();
		ParametersActivity me = open();
		List<String> asked = new ArrayList<String>();
		// One round per item index of the credits dialog; each click starts ShopActivity, and its
		// intent is read off right away so the next round sees its own.
		for (int i = 0; i < 4; i++) {
			me.onBtnUsersAddCreditsClicked(null);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent intent = shadowOf(me).getNextStartedActivity();
			assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());
			asked.add(intent.getStringExtra("product_id") + " " + intent.getStringExtra("payload"));
		}
		// Larger packs give more credits than their product size: 100 gives 100, 200 gives 220,
		// 500 gives 600 and 1000 gives 1300.
		assertEquals(List.of("renrora_credits_100 credits=100", "renrora_credits_200 credits=220", "renrora_credits_500 credits=600",
				"renrora_credits_1000 credits=1300"), asked);
	}

	@Test
	public void theUnpaidPurchaseAddsNoCredits() throws Exception {
		ApiServer server = TestSupport.startServer();
		ParametersActivity me = logIn("sudo_sandwich", "chocolatine");
		// buyCredits takes the pack size as a string and starts the shop for that pack.
		me.buyCredits("200");
		Intent intent = shadowOf(me).getNextStartedActivity();
		// The shop is built from the exact intent the profile started, as the system would start
		// it.
		ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class, intent).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No purchase has been reported, so the shop stays open until Back cancels it.
		assertFalse(shop.get().isFinishing());
		shop.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shop.get()).getResultCode());
		// Handing the canceled result back runs the profile's result handling; user 1 keeps its
		// seed 120 credits, both on the server and on screen.
		shadowOf(me).receiveResult(intent, Activity.RESULT_CANCELED, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("120", server.store.find("user", "id", "1").get("credits"));
		assertEquals("Crédits : 120", text(me, R.id.tvUserCredits));
	}

	@Test
	public void aReportedPurchaseSavedWhileTheShopWasStoppedIsReplayedAndCredited() throws Exception {
		ApiServer server = TestSupport.startServer();
		ParametersActivity me = logIn("sudo_sandwich", "chocolatine");
		me.buyCredits("500");
		Intent intent = shadowOf(me).getNextStartedActivity();
		// Pausing and stopping leave the shop with no active listener when the purchase report
		// comes in.
		ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().pause().stop();
		// the market reports the purchase while no observer listens: it is kept until the shop starts again
		ResponseHandler.purchaseResponse(shop.get(), PurchaseState.PURCHASED, "renrora_credits_500", "order-1", 1,
				System.currentTimeMillis(), "credits=600", "signed-data", "signature");
		// Restarting the shop replays the purchase it kept, which finishes the shop with the
		// signed data and signature in its result intent.
		shop.restart();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shop.get().isFinishing());
		Intent result = shadowOf(shop.get()).getResultIntent();
		assertEquals("signed-data signature", result.getStringExtra("data") + " " + result.getStringExtra("sig"));
		shadowOf(me).receiveResult(intent, shadowOf(shop.get()).getResultCode(), result);
		// The seed's 120 plus the payload's 600 makes 720; the screen is awaited first, then the
		// server row is checked.
		TestSupport.waitFor(() -> text(me, R.id.tvUserCredits).equals("Crédits : 720"));
		assertEquals("720", server.store.find("user", "id", "1").get("credits"));
	}
}
