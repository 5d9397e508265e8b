/*
 * These tests cover the friends tab, the users index lists and the profile screen,
 * UsersShowListActivity, all built under Robolectric against a stub API server. Shared state lives
 * in the static RenroraTabActivity.renrora, used for logins, and in
 * RenroraTabActivity.friendsItems. The static helpers each do one job. next follows a started
 * intent to the new activity. logins and ids flatten lists. menu rebuilds the options menu.
 * confirm accepts the latest alert dialog. Actions that reach the server are awaited through the
 * current user's follow and block state or through toasts.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.User;
import com.renrora.stub.ApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The friends tab, the users lists and a user's profile with its userbar and options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class UsersShowListActivityTest {

	/** The screen that the last startActivity of an activity opens. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call to next consumes one
		// started activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static List<String> logins(UsersIndexListActivity index) throws Exception {
		// Returns only after at least one user has loaded, so it suits lists that are expected to
		// be non-empty.
		TestSupport.waitFor(() -> !index.users.isEmpty());
		List<String> logins = new ArrayList<String>();
		for (User u : index.users) logins.add(u.getLogin());
		return logins;
	}

	static List<String> ids(List<Item> items) {
		List<String> ids = new ArrayList<String>();
		for (Item item : items) ids.add(item.getId());
		return ids;
	}

	/** The entries that the profile's options menu shows. */
	static List<String> menu(UsersShowListActivity show) {
		// A fresh RoboMenu on each call makes the titles reflect the follow and block state at
		// that moment.
		RoboMenu menu = new RoboMenu(show);
		show.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	static void confirm() {
		// This must directly follow the action that opened the dialog, because it clicks on
		// whichever alert dialog is latest.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void friendsTabNeedsASessionThenListsTheFollowedUsersItems() throws Exception {
		TestSupport.startServer();
		RenroraTabActivity tab = Robolectric.buildActivity(RenroraTabActivity.class).setup().get();
		ShadowTabHost host = shadowOf(tab.getTabHost());
		// The intent comes from the tab's spec, so the activity gets the same extras it would get
		// inside the tab host.
		Intent intent = shadowOf(host.getSpecByTag("FriendsListActivity")).getContentAsIntent();
		ActivityController<FriendsListActivity> controller = Robolectric.buildActivity(FriendsListActivity.class, intent).setup();
		FriendsListActivity friends = controller.get();
		assertEquals(friends.getString(R.string.live_mb_not_logged), friends.tvMessageBar.getText().toString());
		assertTrue(friends.items.isEmpty());

		// logged in on the Me tab, back to this tab
		friends.renrora.checkCredentials("sudo_sandwich", "chocolatine");
		// The list stays empty after the login until this pause and resume cycle, and only then
		// fills.
		controller.pause().resume();
		TestSupport.waitFor(() -> !friends.items.isEmpty());
		// kernel_panic's and octet_rebelle's items, newest first
		assertEquals(List.of("4", "5", "8"), ids(friends.items));
		// The tab's static friendsItems holds the same items the activity shows.
		assertEquals(friends.items, RenroraTabActivity.friendsItems);
	}

	@Test
	public void onlineUsersPageByPageThenAProfileWithItsItems() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		FriendsListActivity friends = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
		friends.startActivityUsersConnected();
		UsersIndexListActivity online = next(friends, UsersIndexListActivity.class);
		assertEquals(List.of("sudo_sandwich", "pebkac"), logins(online));
		// Loading more past the last page gives the zero-found toast. The two users stay and the
		// activity stays open, unlike the empty blocked list below, which finishes.
		online.findViewById(R.id.btn_loadmore).performClick();
		TestSupport.waitFor(() -> online.getString(R.string.user_index_0_found).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, online.users.size());
		assertFalse(online.isFinishing());

		// Position 1 is pebkac, whose profile shows one item.
		online.userAdapter.getView(1, null, online.usersListView).performClick();
		UsersShowListActivity show = next(online, UsersShowListActivity.class);
		TestSupport.waitFor(() -> !show.items.isEmpty());
		assertEquals("@pebkac", ((TextView) show.findViewById(R.id.userbarName)).getText().toString());
		assertEquals("Le problème est entre la chaise et le clavier.", ((TextView) show.findViewById(R.id.userbarDetails)).getText().toString());
		assertEquals(List.of("1"), ids(show.items));
	}

	@Test
	public void noBlockedUsersSaysSoAndCloses() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		// host, resource and params describe the API request the list makes. The user here has
		// blocked nobody, so the list finishes at once.
		Intent intent = new Intent().putExtra("host", "www.renrora.com").putExtra("resource", "/api/users/1.xml").putExtra("params", "get=users_blocked");
		UsersIndexListActivity blocked = Robolectric.buildActivity(UsersIndexListActivity.class, intent).setup().get();
		TestSupport.waitFor(blocked::isFinishing);
		assertEquals(blocked.getString(R.string.user_index_0_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileMenuAndUserbarFollowBlockFlagAndWrite() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		// the Me tab's followings button
		Intent intent = new Intent().putExtra("host", "www.renrora.com").putExtra("resource", "/api/users/1.xml").putExtra("params", "get=followings");
		UsersIndexListActivity followings = Robolectric.buildActivity(UsersIndexListActivity.class, intent).setup().get();
		assertEquals(List.of("kernel_panic", "octet_rebelle"), logins(followings));
		followings.findViewById(R.id.btn_loadmore).performClick();
		TestSupport.waitFor(() -> followings.getString(R.string.user_index_0_found).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, followings.users.size());
		followings.userAdapter.getView(0, null, followings.usersListView).performClick();
		UsersShowListActivity show = next(followings, UsersShowListActivity.class);
		User me = show.renrora.getCurrentUser();
		Button follow = (Button) show.findViewById(R.id.btnUserFollow);
		assertEquals("Suivi", follow.getText().toString());
		assertEquals(List.of("Ne plus suivre ce membre", "Bloquer ce membre", "Signaler ce membre"), menu(show));

		// A RoboMenuItem carrying only the id is enough to drive the selection without inflating a
		// menu.
		show.onOptionsItemSelected(new RoboMenuItem(R.id.cm_follows_destroy));
		TestSupport.waitFor(() -> !me.isFollowing("3"));
		assertEquals("Suivre", follow.getText().toString());
		assertTrue(server.store.where("follow", "followed_user_id", "3").isEmpty());
		follow.performClick();
		TestSupport.waitFor(() -> me.isFollowing("3"));
		// Following again creates a notice row with action follow for user 3.
		assertEquals("follow", server.store.where("notice", "user_id", "3").get(0).get("action"));
		assertEquals(List.of("Ne plus suivre ce membre", "Bloquer ce membre", "Signaler ce membre"), menu(show));

		// the userbar's options: block, flag, remove the conversation
		show.findViewById(R.id.btnUserOptions).performClick();
		// Item 0 of the userbar options is the block action, and it still needs confirming.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		TestSupport.waitFor(() -> me.hasBlocked("3"));
		// Once blocked, the block entry becomes the unblock entry.
		assertEquals(List.of("Ne plus suivre ce membre", "Débloquer ce membre", "Signaler ce membre"), menu(show));
		show.onOptionsItemSelected(new RoboMenuItem(R.id.cm_users_block_destroy));
		confirm();
		TestSupport.waitFor(() -> !me.hasBlocked("3"));

		show.onOptionsItemSelected(new RoboMenuItem(R.id.cm_flags_user_create));
		confirm();
		TestSupport.waitFor(() -> show.getString(R.string.flag_created).equals(ShadowToast.getTextOfLatestToast()));
		// The flag is stored as a row from user 1 against user 3.
		assertEquals("3", server.store.where("flag", "user_id", "1").get(0).get("flagged_user_id"));

		show.findViewById(R.id.btnUserDmsNew).performClick();
		Intent dms = shadowOf(show).getNextStartedActivity();
		assertEquals(DmsActivity.class.getName(), dms.getComponent().getClassName());
		assertEquals("3", dms.getStringExtra("user_id"));

		// an entry of the base menu runs once
		show.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		assertEquals(SearchListActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
		// The search entry starts exactly one activity, so the second poll finds none.
		assertNull(shadowOf(show).getNextStartedActivity());
	}

	@Test
	public void menuLeavesNothingOnOnesOwnProfile() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		UsersShowListActivity show = Robolectric.buildActivity(UsersShowListActivity.class, new Intent().putExtra("user", RenroraTabActivity.renrora.getCurrentUser())).setup().get();
		// On one's own profile the menu has no entries.
		assertEquals(List.of(), menu(show));
	}
}
