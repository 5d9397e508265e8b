/*
 * Tests the invitation screen under the French locale against the stub server, and before each
 * test it logs a fixture user in and registers a fake contacts provider under the contacts
 * authority. The screen's steps are chosen by the "screen1" and "screen2" extras. rows() renders
 * every adapter row, reads its name and info text, and then ticks rows by position; the
 * message-bar button acts on the ticked rows and btnInviteNext moves to the next step. Effects are
 * read back from the stub store's invitation and follow tables.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.TextView;

import com.renrora.stub.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Inviting the phone's contacts, following those who are members, and the Facebook friends without a session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class InviteActivityTest {

	/** The phone's contacts provider: the e-mail rows of four contacts (Sonia has two e-mails), and one without an e-mail. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns the same six rows for every query and ignores the projection, selection and
			// order, so any grouping, sorting or filtering the test sees comes from the screen
			// itself. Contact 1 appears twice, and the last row has a null e-mail.
			MatrixCursor c = new MatrixCursor(new String[] { Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA });
			c.addRow(new Object[] { "1", "Sonia", "sonia@perso.example" });
			c.addRow(new Object[] { "2", "Marc", "RTFM@mail.example" });
			c.addRow(new Object[] { "1", "Sonia", "kernel_panic@mail.example" });
			c.addRow(new Object[] { "3", "Paul", "paul@perso.example" });
			c.addRow(new Object[] { "4", "Thomas", "pebkac@mail.example" });
			c.addRow(new Object[] { "5", "Sans e-mail", null });
			return c;
		}

		/**
		 * The remaining operations do nothing, and onCreate returns true so the provider counts as
		 * started.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.logIn("pebkac", "azerty");
		// The provider goes under ContactsContract.AUTHORITY, so the activity's contact queries
		// reach Contacts instead of a real address book.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
	}

	static InviteActivity open(String screen1, String screen2) {
		// The second extra may be null, as in the test with no following step.
		return Robolectric.buildActivity(InviteActivity.class, new Intent().putExtra("screen1", screen1).putExtra("screen2", screen2)).setup().get();
	}

	/** Each listed contact as "name infos", ticking those at the given positions. */
	static List<String> rows(InviteActivity invite, int... ticks) {
		List<String> rows = new ArrayList<String>();
		List<View> views = new ArrayList<View>();
		// Every row is inflated fresh with no convertView or parent, and all rows are kept so the
		// ticks land on views whose texts were already read.
		for (int i = 0; i < invite.contactAdapter.getCount(); i++) {
			View row = invite.contactAdapter.getView(i, null, null);
			views.add(row);
			rows.add(((TextView) row.findViewById(R.id.tvContactUserRowDisplayName)).getText() + " " + ((TextView) row.findViewById(R.id.tvContactUserRowInfos)).getText());
		}
		// Ticks go by position in display order, after all texts are collected; a position past
		// the last row throws.
		for (int i : ticks) views.get(i).findViewById(R.id.tbtnContactUserRow).performClick();
		return rows;
	}

	@Test
	public void invitesTheTickedContactsThenFollowsTheTickedMembers() throws Exception {
		InviteActivity invite = open("invite", "follow");
		// The expected rows are sorted by name, the contact without an e-mail is dropped, contact
		// 1's two addresses are joined by ", ", and the upper-case address is lower-cased. Ticking
		// position 1 invites only that contact, so one invitation row is stored.
		assertEquals(List.of("Marc rtfm@mail.example", "Paul paul@perso.example", "Sonia sonia@perso.example, kernel_panic@mail.example", "Thomas pebkac@mail.example"), rows(invite, 1));
		invite.findViewById(R.id.btnMessageBarInviteFollowContact).performClick();
		TestSupport.waitFor(() -> invite.getString(R.string.invite_contact_ok).equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, String>> invitations = server.store.table("invitation");
		assertEquals(1, invitations.size());
		assertEquals("paul@perso.example", invitations.get(0).get("email"));

		// next: the members among the contacts, but oneself
		invite.findViewById(R.id.btnInviteNext).performClick();
		// The follow step lists the contacts whose e-mails belong to members, shown as @login, and
		// the logged-in user's own address is not among them.
		TestSupport.waitFor(() -> !invite.contacts.isEmpty());
		assertEquals(List.of("Marc @rtfm", "Sonia @kernel_panic"), rows(invite, 1));
		assertEquals(invite.getString(R.string.invite_find_friends), ((TextView) invite.findViewById(R.id.tvInviteLabel)).getText().toString());
		invite.findViewById(R.id.btnMessageBarInviteFollowContact).performClick();
		// Ticking position 1 follows user 3, and the store's follows for user 4 then read 1 and 3,
		// in that order.
		TestSupport.waitFor(() -> invite.renrora.getCurrentUser().isFollowing("3"));
		List<String> followed = new ArrayList<String>();
		for (Map<String, String> f : server.store.where("follow", "user_id", "4")) followed.add(f.get("followed_user_id"));
		assertEquals(List.of("1", "3"), followed);

		// With no step after "follow", next finishes the screen straight away.
		invite.findViewById(R.id.btnInviteNext).performClick();
		assertTrue(invite.isFinishing());
	}

	@Test
	public void facebookFriendsNeedAFacebookSession() throws Exception {
		InviteActivity invite = open("invite_facebook", null);
		// Without a session, the label shows the retrieval error and the adapter stays empty.
		assertEquals(invite.getString(R.string.fb_friends_retrieving_error), ((TextView) invite.findViewById(R.id.tvInviteLabel)).getText().toString());
		assertEquals(0, invite.contactAdapter.getCount());
	}
}
