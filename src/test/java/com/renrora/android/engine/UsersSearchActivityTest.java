/*
 * These tests cover UsersSearchActivity's filter form and SearchUsersListActivity's search by
 * name, each built under Robolectric against a stub API server. The form refuses to search without
 * a session or with an empty location. Otherwise it passes its filters as a params string to
 * UsersIndexListActivity. The name search fills its users list asynchronously, and each row's
 * toggle follows or unfollows through the server.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.renrora.api.pojo.User;
import com.renrora.stub.ApiServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The users search form, its results, and the search by name with its follow toggles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class UsersSearchActivityTest {

	@Test
	public void anIncompleteProfileIsSentToTheProfileEditFirst() throws Exception {
		TestSupport.startServer();
		UsersSearchActivity search = Robolectric.buildActivity(UsersSearchActivity.class).setup().get();
		search.findViewById(R.id.btnUsersSearchSubmit).performClick();
		// Without a session the search shows only the must_be_logged toast and starts no activity.
		assertEquals(search.getString(R.string.must_be_logged), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		TestSupport.logIn("sudo_sandwich", "chocolatine");
		search = Robolectric.buildActivity(UsersSearchActivity.class).setup().get();
		// Blanking the current user's location turns the submit into a toast plus a jump to the
		// profile edit.
		search.renrora.getCurrentUser().setLocation("");
		search.findViewById(R.id.btnUsersSearchSubmit).performClick();
		assertEquals(search.getString(R.string.us_location_missing), ShadowToast.getTextOfLatestToast());
		assertEquals(UserEditActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFormsFiltersGoToTheUsersListAndTheServerAppliesThem() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("pebkac", "azerty");
		UsersSearchActivity search = Robolectric.buildActivity(UsersSearchActivity.class).setup().get();
		search.findViewById(R.id.cbUsersSearchGenderM).performClick();
		// Calls the spinner callback directly with position 5. The params below show that it maps
		// to ages 36 to 50.
		search.onItemSelected(search.spAges, null, 5, 5);
		((EditText) search.findViewById(R.id.etUsersSearchLocation)).setText("paris");
		search.findViewById(R.id.btnUsersSearchSubmit).performClick();
		UsersIndexListActivity results = UsersShowListActivityTest.next(search, UsersIndexListActivity.class);
		// Filters appear in a fixed order: locale, gender, age range, location. Only rtfm matches
		// all of them on the server.
		assertEquals("locale=fr&gender=m&age_start=36&age_end=50&location=paris", results.getIntent().getStringExtra("params"));
		assertEquals(List.of("rtfm"), UsersShowListActivityTest.logins(results));
	}

	@Test
	public void aNameSearchListsUsersWhoseToggleFollowsAndUnfollows() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		SearchUsersListActivity search = Robolectric.buildActivity(SearchUsersListActivity.class).setup().get();
		((EditText) search.findViewById(R.id.etSearchUsersQuery)).setText("pebkac");
		search.findViewById(R.id.btnSearchSubmit).performClick();
		// Results arrive asynchronously, so the list is read only once it is non-empty.
		TestSupport.waitFor(() -> !search.users.isEmpty());
		assertEquals("pebkac", search.users.get(0).getLogin());
		assertEquals(1, search.users.size());

		User me = search.renrora.getCurrentUser();
		// The row view for position 0 comes straight from the adapter, without a laid-out
		// ListView. Its toggle starts visible and unchecked because the current user does not yet
		// follow pebkac.
		ToggleButton toggle = (ToggleButton) search.userAdapter.getView(0, null, search.usersListView).findViewById(R.id.tbtnUserRow);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// Each click is awaited on the current user's follow state before the store is checked.
		// One follow row for user 4 exists after the first click and none after the second.
		TestSupport.waitFor(() -> me.isFollowing("4"));
		assertEquals(1, server.store.where("follow", "followed_user_id", "4").size());
		toggle.performClick();
		TestSupport.waitFor(() -> !me.isFollowing("4"));
		assertTrue(server.store.where("follow", "followed_user_id", "4").isEmpty());
	}
}
