/*
 * These tests drive UserEditActivity under Robolectric, with the French locale, against a stub API
 * server, and check the result in the server's store rows. Each test starts the server, then calls
 * edit() to log in and build the activity. Dialogs, toasts and started activities are read back
 * through Robolectric shadows. Submits and password changes finish asynchronously, so the tests
 * wait with TestSupport.waitFor before asserting on the store.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renrora.api.Renrora;
import com.renrora.stub.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile edit: fields, the required gender and birthday, the date dialog, the avatar upload and the password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class UserEditActivityTest {

	/**
	 * The shared static Renrora on RenroraTabActivity is replaced and logged in before the
	 * activity is built. setup() therefore runs with these credentials already accepted. The
	 * assertTrue stops the test early if the stub server rejects the login.
	 */
	static UserEditActivity edit(String login, String password, Intent intent) {
		RenroraTabActivity.renrora = new Renrora(RuntimeEnvironment.getApplication());
		assertTrue(RenroraTabActivity.renrora.checkCredentials(login, password));
		return Robolectric.buildActivity(UserEditActivity.class, intent).setup().get();
	}

	@Test
	public void savesTheProfileWithANewBirthdayAndAvatarThenInvites() throws Exception {
		ApiServer server = TestSupport.startServer();
		// The screen1 and screen2 extras go in here and come back unchanged on the InviteActivity
		// intent checked at the end.
		UserEditActivity ue = edit("kernel_panic", "reboot42", new Intent().putExtra("screen1", "invite").putExtra("screen2", "follow"));
		assertEquals("kernel_panic Nantes 1996-07-21", ParametersActivityTest.text(ue, R.id.etUserEditLogin) + " "
				+ ParametersActivityTest.text(ue, R.id.etUserEditLocation) + " " + ParametersActivityTest.text(ue, R.id.tvUserBirthday));
		// The stub row for this login has gender f, so the female radio button starts checked and
		// the save later keeps f.
		assertTrue(((RadioButton) ue.findViewById(R.id.rbUserEditFemale)).isChecked());

		ue.llUserBirthdayClicked(null);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 2 is March and the field then reads
		// 1995-03-05.
		date.updateDate(1995, 2, 5);
		ParametersActivityTest.click(date, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1995-03-05", ParametersActivityTest.text(ue, R.id.tvUserBirthday));
		File avatar = File.createTempFile("avatar", ".jpg");
		// Writes a few bytes so the picked file is not empty when it is uploaded.
		Files.write(avatar.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 0, 1 });
		ue.btnUserEditAvatarClicked(null);
		// Ends the picker that the avatar button started by returning a file Uri, as a gallery app
		// would.
		shadowOf(ue).receiveResult(shadowOf(ue).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(avatar)));
		((EditText) ue.findViewById(R.id.etUserEditLocation)).setText("Rennes");
		ue.onBtnSubmitClicked(null);
		// The submit completes in the background, so the store is read only after the activity
		// starts finishing.
		TestSupport.waitFor(ue::isFinishing);

		// Row id 3 is the row that the login edited here, as the location and birthday assertions
		// show.
		Map<String, String> row = server.store.find("user", "id", "3");
		assertEquals("Rennes 1995-03-05 f", row.get("location") + " " + row.get("birthday") + " " + row.get("gender"));
		assertTrue(row.get("avatar_medium_url").endsWith("/" + avatar.getName()));
		assertEquals("Rennes", new Renrora(ue).getCurrentUser().getLocation());
		Intent invite = shadowOf(ue).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName() + " invite follow", invite.getComponent().getClassName() + " "
				+ invite.getStringExtra("screen1") + " " + invite.getStringExtra("screen2"));
	}

	@Test
	public void genderAndBirthdayAreRequired() throws Exception {
		ApiServer server = TestSupport.startServer();
		// Removing gender from the stored row makes the profile load with no gender chosen. The
		// submit is then refused with the required-field toast and the activity stays open.
		server.store.find("user", "id", "4").remove("gender");
		UserEditActivity ue = edit("pebkac", "azerty", new Intent());
		ue.onBtnSubmitClicked(null);
		assertEquals("Ce champ est obligatoire", ShadowToast.getTextOfLatestToast());
		assertFalse(ue.isFinishing());
	}

	@Test
	public void aSubmitWithoutNetworkOrAvatarPathCanBeSentAgain() throws Exception {
		ApiServer server = TestSupport.startServer();
		UserEditActivity ue = edit("kernel_panic", "reboot42", new Intent());
		String avatar = server.store.find("user", "id", "3").get("avatar_medium_url");
		// The provider registered for the gallery authority gives no file path for the content Uri
		// picked below.
		Robolectric.setupContentProvider(TestSupport.NoPathProvider.class, "gallery");
		ue.btnUserEditAvatarClicked(null);
		shadowOf(ue).receiveResult(shadowOf(ue).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		ConnectivityManager manager = (ConnectivityManager) ue.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		ShadowConnectivityManager connectivity = shadowOf(manager);
		// Clearing the active network makes the first submit run offline.
		connectivity.setActiveNetworkInfo(null);
		ue.onBtnSubmitClicked(null);
		Button submit = (Button) ue.findViewById(R.id.btnUserEditSubmit);
		// After the offline failure the button shows its label again and is enabled, so the same
		// form can be sent again.
		assertEquals("Envoyer " + true, submit.getText() + " " + submit.isEnabled());

		connectivity.setActiveNetworkInfo(network);
		submit.performClick();
		TestSupport.waitFor(ue::isFinishing);
		// The picked content had no path, so the resend leaves the avatar URL that was stored
		// before.
		assertEquals(avatar, server.store.find("user", "id", "3").get("avatar_medium_url"));
	}

	/**
	 * Toasts are reset first so that shownToastCount counts only this attempt. The helper then
	 * fills both dialog fields, presses the positive button, and returns the toast it waited for.
	 */
	static String changePassword(UserEditActivity ue, String oldPassword, String newPassword) throws Exception {
		ShadowToast.reset();
		ue.onBtnUserEditPasswordClicked(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etUsersOldPassword)).setText(oldPassword);
		((EditText) dialog.findViewById(R.id.etUsersNewPassword)).setText(newPassword);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void thePasswordNeedsBothFieldsAndTheRightOldOne() throws Exception {
		ApiServer server = TestSupport.startServer();
		UserEditActivity ue = edit("rtfm", "lisezmoi", new Intent());
		// The attempts run in order: empty old password, wrong old password, then the right one.
		// Only the last reaches the server and changes the password.
		assertEquals("Saisissez l'ancien et le nouveau mot de passe", changePassword(ue, "", "nouveau"));
		assertEquals("L'ancien mot de passe est incorrect.", changePassword(ue, "faux", "nouveau"));
		assertEquals("Mot de passe modifié", changePassword(ue, "lisezmoi", "nouveau"));
		assertTrue(TestSupport.requested("POST https://www.social-app.example/api/users/2.xml"));
		// Both the server row and the password kept by a new Renrora hold the new value.
		assertEquals("nouveau nouveau", server.store.find("user", "id", "2").get("password") + " " + new Renrora(ue).getPassword());
	}
}
