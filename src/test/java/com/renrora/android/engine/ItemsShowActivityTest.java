/*
 * Tests the item screen under the French locale against the stub server, opened either from a
 * tapped row of the tops or by an "item_id" extra. open() waits until the item and all of its
 * counted comments have loaded. The tests vote, comment with a mention, delete their own comment,
 * flag, share, love an item and delete it, each one checking the header views, the stub store's
 * tables and the toasts. Confirmations go through the latest alert dialog, and screens started
 * from here are read from the shadow's next started activity.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrora.api.pojo.User;
import com.renrora.stub.ApiServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The item screen: opened from a row of the tops or by id, with its comments and its actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class ItemsShowActivityTest {

	/**
	 * Waits until the item has loaded and the comment list holds as many entries as its
	 * "comments_count", so callers start from a complete screen.
	 */
	static ItemsShowActivity open(String itemId) throws Exception {
		ItemsShowActivity show = Robolectric.buildActivity(ItemsShowActivity.class,
				new Intent().putExtra("item_id", itemId)).setup().get();
		TestSupport.waitFor(() -> show.item != null && show.comments.size() == show.item.getInt("comments_count"));
		return show;
	}

	static void yes() {
		// Accepts the most recent alert dialog, so it must follow the click that opened that
		// confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void waitToast(String text) throws Exception {
		// Converts the latest toast text with String.valueOf before comparing, so the check can be
		// repeated even before any toast has shown.
		TestSupport.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Reads text from inside any view, such as the list header or a rendered comment row.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void opensTheTappedRowOfTheTopsWithItsCommentsAndItsAuthor() throws Exception {
		// No one is logged in here, so the item and its comments are read anonymously.
		TestSupport.startServer();
		RenroraTabActivity tab = Robolectric.buildActivity(RenroraTabActivity.class).setup().get();
		ShadowTabHost host = shadowOf(tab.getTabHost());
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class, shadowOf(host.getCurrentTabSpec()).getContentAsIntent()).setup().get();
		TestSupport.waitFor(() -> top.items.size() == 8);

		// the third row of the tops (item 2) is tapped: the screen takes it from RenroraTabActivity.topItems
		top.itemAdapter.getView(2, null, (ListView) top.findViewById(R.id.lvTopItems)).performClick();
		// The tapped row at position 2 is item 2, and the screen already has the item right after
		// setup while its comments still load.
		Intent intent = shadowOf(top).getNextStartedActivity();
		ItemsShowActivity show = Robolectric.buildActivity(ItemsShowActivity.class, intent).setup().get();
		assertEquals("2", show.item.getId());
		TestSupport.waitFor(() -> show.comments.size() == 2);

		assertEquals("Même ton ping a honte de revenir vers toi.", text(show.vHeader, R.id.tvItemsShowTitle));
		assertEquals("sudo_sandwich", text(show.vHeader, R.id.itemLogin));
		// The comment counter text follows the loaded count, here "2 commentaires".
		assertEquals("2 commentaires", text(show.vHeader, R.id.tvItemsShowCommentsCount));
		ListView lv = (ListView) show.findViewById(R.id.lvItemsShowComments);
		View first = show.commentAdapter.getView(0, null, lv);
		assertEquals("rtfm", text(first, R.id.commentUserLogin));
		assertEquals("Mon ping revient toujours, lui.", text(first, R.id.commentBody));

		// the author's login opens the author's profile
		show.vHeader.findViewById(R.id.itemLogin).performClick();
		// The profile screen receives the author as a parcelable "user" extra.
		Intent profile = shadowOf(show).getNextStartedActivity();
		assertEquals(UsersShowListActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("sudo_sandwich", ((User) profile.getParcelableExtra("user")).getLogin());
	}

	@Test
	public void votesCommentsFlagsLovesAndDeletesOwnComment() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("rtfm", "lisezmoi");
		ItemsShowActivity show = open("2");
		// The vote-for value starts at 3, and one click raises it to 4 once the server answers.
		assertEquals("3", text(show.vHeader, R.id.tvVoteForValue));

		show.vHeader.findViewById(R.id.llVoteFor).performClick();
		TestSupport.waitFor(() -> text(show.vHeader, R.id.tvVoteForValue).equals("4"));

		((TextView) show.vHeader.findViewById(R.id.etItemsShowCommentBody)).setText("Le mien aussi, @pebkac");
		// A comment with an @mention stores two notices: a comment notice for user 1 and a mention
		// notice for user 4.
		show.vHeader.findViewById(R.id.btnItemsShowCommentsCreate).performClick();
		TestSupport.waitFor(() -> show.comments.size() == 3);
		assertEquals("3 commentaires", text(show.vHeader, R.id.tvItemsShowCommentsCount));
		List<Map<String, String>> notices = server.store.table("notice");
		assertTrue(notices.stream().anyMatch(n -> n.get("user_id").equals("1") && n.get("action").equals("comment")));
		assertTrue(notices.stream().anyMatch(n -> n.get("user_id").equals("4") && n.get("action").equals("mention")));

		// only one's own comment has its delete button
		ListView lv = (ListView) show.findViewById(R.id.lvItemsShowComments);
		// Row 1 belongs to another user and hides its delete button, while row 2 is the new
		// comment and shows it; deleting that comment leaves two in both the list and the store.
		assertEquals(View.GONE, show.commentAdapter.getView(1, null, lv).findViewById(R.id.btnCommentsDestroy).getVisibility());
		View mine = show.commentAdapter.getView(2, null, lv).findViewById(R.id.btnCommentsDestroy);
		assertEquals(View.VISIBLE, mine.getVisibility());
		mine.performClick();
		yes();
		TestSupport.waitFor(() -> show.comments.size() == 2);
		assertEquals(2, server.store.table("comment").size());

		// Flagging needs confirmation, and then gives the flag_created toast and a flag row for
		// item 2.
		show.vHeader.findViewById(R.id.btnFlagsCreateItem).performClick();
		yes();
		waitToast(show.getString(R.string.flag_created));
		assertNotNull(server.store.find("flag", "item_id", "2"));

		show.vHeader.findViewById(R.id.btnItemsShowShare).performClick();
		// Sharing shows its toast at once, with no wait.
		assertEquals(show.getString(R.string.fb_sharing), ShadowToast.getTextOfLatestToast());

		// After confirmation the love count becomes 1, the user's credits read 20 in both the
		// store and the session's current user, and the author gets a "jadore" notice.
		show.vHeader.findViewById(R.id.llJadore).performClick();
		yes();
		TestSupport.waitFor(() -> text(show.vHeader, R.id.tvJadoreValue).equals("1"));
		assertEquals("20", server.store.find("user", "login", "rtfm").get("credits"));
		assertEquals("20", show.renrora.getCurrentUser().getCredits());
		assertTrue(server.store.table("notice").stream().anyMatch(n -> n.get("user_id").equals("1") && n.get("action").equals("jadore")));
	}

	@Test
	public void tooFewCreditsOpenTheShopForAJadore() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("kernel_panic", "reboot42");
		ItemsShowActivity show = open("2");
		show.vHeader.findViewById(R.id.llJadore).performClick();
		yes();
		// Confirming with too few credits opens the shop for PRODUCT_JADORE, and the check waits
		// with peek so the intent is not used up before it is read.
		TestSupport.waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
		Intent shop = shadowOf(show).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(ShopActivity.PRODUCT_JADORE, shop.getStringExtra(ShopActivity.PRODUCT_ID));
	}

	@Test
	public void onlyTheAuthorDeletesAnItem() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("rtfm", "lisezmoi");
		ItemsShowActivity other = open("2");
		// The context menu choice is made with a RoboMenuItem carrying the menu id, so no menu is
		// ever shown.
		other.onContextItemSelected(new RoboMenuItem(R.id.cm_items_destroy));
		yes();
		// For a user who is not the author, the server refuses the deletion and item 2 stays in
		// the store.
		waitToast("Seul son auteur peut supprimer ce texte.");
		assertNotNull(server.store.find("item", "id", "2"));

		TestSupport.logIn("sudo_sandwich", "chocolatine");
		ItemsShowActivity show = open("2");
		show.onContextItemSelected(new RoboMenuItem(R.id.cm_items_destroy));
		yes();
		// The author's confirmed deletion finishes the screen with RESULT_OK and removes the row.
		TestSupport.waitFor(show::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		assertEquals(null, server.store.find("item", "id", "2"));
	}
}
