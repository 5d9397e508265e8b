/*
 * Tests TopListActivity and RenroraTabActivity together against a fresh stub server for each test,
 * started in setUp, which also clears itemsShowLaunched so that a link opened in one test cannot
 * block the next. Helpers read the loaded item ids, the params Bundle of the activity's last Http
 * request through reflection, the texts of the stars bar, the scheduled AlarmReceiver alarms as
 * subtab/days strings, and the first word of each dialog that a tab host launch shows. Items
 * arrive in the background, so open waits until items is non-empty. The saved period, follow flags
 * and launch count live in the settings preferences and carry across the activities built within
 * one test.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.renrora.api.Http;
import com.renrora.api.pojo.Item;
import com.renrora.stub.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tops tab (periods, paging, votes, stars, promo bar, top alerts, menus) and the tab host's launch prompts and links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class TopListActivityTest {

	ApiServer server;
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// aLinkToAnItemOpensItOnce needs this false at its start, since a link is expected to open
		// its item only while it is unset.
		RenroraTabActivity.itemsShowLaunched = false;
	}

	TopListActivity open(Intent intent) throws Exception {
		TopListActivity top = Robolectric.buildActivity(TopListActivity.class, intent).setup().get();
		// A top whose list stays empty would make this wait time out after ten seconds.
		TestSupport.waitFor(() -> !top.items.isEmpty());
		return top;
	}

	static List<String> ids(TopListActivity top) {
		List<String> ids = new ArrayList<String>();
		for (Item item : top.items) ids.add(item.getId());
		return ids;
	}

	static Bundle params(Http http) throws Exception {
		// Http keeps its query in a private params field; reading it by reflection lets tests
		// check page and since without touching the server.
		Field f = Http.class.getDeclaredField("params");
		f.setAccessible(true);
		return (Bundle) f.get(http);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void periodButtonsReloadTheirTopAndTheSubtabExtraOpensOne() throws Exception {
		TopListActivity top = open(null);
		top.findViewById(R.id.btn24h).performClick();
		// The click clears the list at once and reloads it in the background, so the empty check
		// must come before the wait.
		assertTrue(top.items.isEmpty());
		TestSupport.waitFor(() -> !top.items.isEmpty());
		assertEquals(List.of("2", "3", "1"), ids(top));
		assertTrue(top.findViewById(R.id.btn24h).isSelected());
		assertFalse(top.findViewById(R.id.btnForever).isSelected());
		// The chosen period is stored as since in the settings preferences, and later opens read
		// it from there.
		assertEquals("24h", ActivityHelper.getPreference(context, "settings", "since"));
		assertEquals("Top des dernières 24 heures", top.tvMessageBar.getText().toString());
		// Only the follow button of the shown period is visible: 24h shows its own and hides the
		// 7d one.
		assertEquals(View.VISIBLE, top.btnFollowTop24h.getVisibility());
		assertEquals(View.GONE, top.btnFollowTop7d.getVisibility());

		// A subtab extra of 7d opens that period directly and marks its button.
		TopListActivity alerted = open(new Intent(context, TopListActivity.class).putExtra("subtab", "7d"));
		assertEquals(List.of("4", "2", "3", "1", "6", "5"), ids(alerted));
		assertTrue(alerted.findViewById(R.id.btn7d).isSelected());

		// a message subtab opens the conversation over the saved period
		TopListActivity pushed = open(new Intent(context, TopListActivity.class).putExtra("subtab", "dm").putExtra("user_id", "2"));
		assertEquals("Top des dernières 24 heures", pushed.tvMessageBar.getText().toString());
		// The dm subtab leaves the period alone: the request still uses the 24h saved by the click
		// above, and DmsActivity is started on top.
		assertEquals("24h", params(pushed.getRequest()).getString("since"));
		assertEquals(DmsActivity.class.getName(), shadowOf(pushed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loadMoreAsksTheNextPageAndAnEmptyPageKeepsTheList() throws Exception {
		TopListActivity top = open(null);
		// The first load asks for page 1, and load more asks for page 2 with the same since.
		assertEquals("1", params(top.getRequest()).getString("page"));
		top.onBtnLoadMoreClicked(null);
		Bundle asked = params(top.getRequest());
		assertEquals("2", asked.getString("page"));
		assertEquals("forever", asked.getString("since"));
		// The stub has nothing after the eight forever items, so page 2 only shows the toast and
		// the list keeps all 8.
		TestSupport.waitFor(() -> "Aucune contribution de plus".equals(toast()));
		assertEquals(8, top.items.size());

		top.btnSinceClick(top.findViewById(R.id.btnRealtime));
		asked = params(top.getRequest());
		// Changing the period goes back to page 1 with the new since.
		assertEquals("1", asked.getString("page"));
		assertEquals("realtime", asked.getString("since"));
		TestSupport.waitFor(() -> !top.items.isEmpty());
		// In the realtime top, item 1 comes first, and the message bar switches to that period's
		// title.
		assertEquals("1", top.items.get(0).getId());
		assertEquals("Dernières citations", top.tvMessageBar.getText().toString());

		// the saved period marks its button, and another period unmarks it
		TopListActivity reopened = open(null);
		// The reopened activity marks the realtime button from the saved since; choosing 24h
		// unmarks it.
		assertTrue(reopened.findViewById(R.id.btnRealtime).isSelected());
		reopened.findViewById(R.id.btn24h).performClick();
		assertFalse(reopened.findViewById(R.id.btnRealtime).isSelected());
	}

	@Test
	public void aRowShowsItsItemAndItsButtonVotesForIt() throws Exception {
		TestSupport.logIn("pebkac", "azerty");
		TopListActivity top = open(null);
		ListView list = (ListView) top.findViewById(R.id.lvTopItems);
		// The row is built directly with no recycled view; the forever order is 7, 4, 2, 3, 8 and
		// so on, so position 4 is item 8, the item whose votes are counted below.
		View row = top.itemAdapter.getView(4, null, list);
		List<String> texts = new ArrayList<String>();
		TestSupport.texts(row, texts);
		assertTrue(texts.toString(), texts.containsAll(List.of("Ton cerveau tourne en mode sans échec depuis ta naissance.", "octet_rebelle", "60j", "0", "2")));

		View vote = row.findViewById(R.id.btnVotesCreate);
		vote.performClick();
		TestSupport.waitFor(() -> "Merci pour votre vote !".equals(toast()));
		// The vote raises item 8 from 2 votes to 3 on the server.
		assertEquals(3, server.store.votesFor("8"));
		Map<String, String> notice = server.store.table("notice").get(server.store.table("notice").size() - 1);
		// The last notice tells the item's author, user 5, that user 4 voted for item 8.
		assertEquals(List.of("5", "4", "vote", "8"), List.of(notice.get("user_id"), notice.get("from_user_id"), notice.get("action"), notice.get("item_id")));
		vote.performClick();
		// A second vote is refused with its own toast and the count stays at 3.
		TestSupport.waitFor(() -> "Vous avez déjà voté pour ce texte.".equals(toast()));
		assertEquals(3, server.store.votesFor("8"));

		top.renrora.clearSession(top);
		vote.performClick();
		// Once the session is cleared, the refusal toast appears with no wait, so the check
		// happens before any request is sent.
		assertEquals("Vous devez être identifié pour faire cela", toast());
	}

	static List<String> stars(TopListActivity top) {
		List<String> logins = new ArrayList<String>();
		TestSupport.texts(top.findViewById(R.id.llRenroraStars2), logins);
		return logins;
	}

	@Test
	public void theStarsBarListsStarsAndBuyingAPlaceSpendsCredits() throws Exception {
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		TopListActivity top = open(null);
		// Three texts means the add button's label plus the two existing stars.
		TestSupport.waitFor(() -> stars(top).size() == 3);
		assertEquals(List.of("+ Moi", "octet_rebelle", "rtfm"), stars(top));

		top.findViewById(R.id.rlRenroraStarAdd).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> stars(top).size() == 4);
		// The buyer now shows first among the stars, right after the add button.
		assertEquals(List.of("+ Moi", "sudo_sandwich", "octet_rebelle", "rtfm"), stars(top));
		assertEquals("Vous êtes maintenant une star !", toast());
		// This login starts with 120 credits in the seed, and after paying for the place 70 are
		// left.
		assertEquals("70", top.renrora.getCurrentUser().getCredits());

		TestSupport.logIn("rtfm", "lisezmoi");
		// The activity holds its own renrora reference, so after switching users it must be
		// pointed at the new shared client.
		top.renrora = RenroraTabActivity.renrora;
		top.onBtnRenroraStarAddClicked(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With 40 credits the place is not bought directly: the shop opens for the stars product
		// and the server balance stays at 40.
		TestSupport.waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
		Intent shop = shadowOf(top).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("stars", shop.getStringExtra("product_id"));
		assertEquals("40", server.store.find("user", "id", "2").get("credits"));
	}

	@Test
	public void thePromoBarShowsThePromoAndOpensItsItem() throws Exception {
		TopListActivity top = open(null);
		View bar = top.findViewById(R.id.rlPromoBar);
		TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE);
		List<String> texts = new ArrayList<String>();
		TestSupport.texts(bar, texts);
		assertEquals(List.of("Le texte de la semaine", "Le plus voté des sept derniers jours"), texts);
		bar.performClick();
		Intent show = shadowOf(top).getNextStartedActivity();
		assertEquals(ItemsShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("4", show.getStringExtra("item_id"));

		// A URL tag on the bar makes the next click open that address instead of the item.
		bar.setTag("http://www.example.org/promo");
		bar.performClick();
		assertEquals(Uri.parse("http://www.example.org/promo"), shadowOf(top).getNextStartedActivity().getData());
	}

	static List<String> alarms() {
		List<String> subtabs = new ArrayList<String>();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
			// Dividing the repeat interval by INTERVAL_DAY gives days, so a daily alarm reads
			// 24h/1 and a weekly one reads 7d/7.
			subtabs.add(intent.getStringExtra("subtab") + "/" + alarm.interval / AlarmManager.INTERVAL_DAY);
		}
		return subtabs;
	}

	@Test
	public void theFollowButtonsToggleTheirAlarmAndTheTabHostSetsTheWantedOnes() throws Exception {
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
		// A first launch schedules only the weekly alarm, because follow_top_7d is on by default.
		assertEquals(List.of("7d/7"), alarms());

		TopListActivity top = open(new Intent(context, TopListActivity.class).putExtra("subtab", "24h"));
		assertEquals("S'abonner", top.btnFollowTop24h.getText().toString());
		top.btnFollowTop24h.performClick();
		assertTrue(ActivityHelper.getBooleanPreference(context, "settings", "follow_top_24h", false));
		assertEquals("Abonné", top.btnFollowTop24h.getText().toString());
		assertEquals("Vous recevrez chaque jour le top des dernières 24 heures", toast());
		// containsAll is used because the order of the scheduled alarms is not fixed.
		assertTrue(alarms().containsAll(List.of("24h/1", "7d/7")));

		// the weekly alarm is on by default, as the tab host reads it
		assertEquals("Abonné", top.btnFollowTop7d.getText().toString());
		top.btnFollowTop7d.performClick();
		assertFalse(ActivityHelper.getBooleanPreference(context, "settings", "follow_top_7d", true));
		// Turning off the weekly follow removes its alarm and stores false; turning off the daily
		// one then leaves no alarm.
		assertEquals(List.of("24h/1"), alarms());
		top.btnFollowTop24h.performClick();
		assertEquals(List.of(), alarms());
		assertEquals("S'abonner", top.btnFollowTop24h.getText().toString());

		ActivityHelper.addBooleanPreference(context, "settings", "follow_top_24h", true);
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
		// A new tab host schedules the alarms from the prefs: follow_top_24h set to true and
		// follow_top_7d left false give 24h/1 alone.
		assertEquals(List.of("24h/1"), alarms());
	}

	@Test
	public void theAlarmPostsTheTopNotificationThenTheServersNewNotif() throws Exception {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmReceiver receiver = new AlarmReceiver();
		receiver.onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("subtab", "24h"));
		// The top alert's intent reopens the tab host on the same subtab, and today's date is
		// stored as notif_alarm.
		Notification top = shadowOf(nm).getNotification(20001);
		Intent opens = shadowOf(top.contentIntent).getSavedIntent();
		assertEquals(RenroraTabActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("24h", opens.getStringExtra("subtab"));
		assertEquals(ActivityHelper.getTodayString(), ActivityHelper.getPreference(context, "settings", "notif_alarm"));

		// The server's notif is fetched in the background after the top alert, so the wait covers
		// it.
		TestSupport.waitFor(() -> shadowOf(nm).getNotification(1) != null);
		Notification notif = shadowOf(nm).getNotification(1);
		assertEquals("Nouveau : les stars du jour", notif.tickerText.toString());
		assertEquals(Uri.parse("http://www.social-app.example/items/7"), shadowOf(notif.contentIntent).getSavedIntent().getData());
		String saved = AlarmNotification.load(context).createdAt;
		// The saved createdAt keeps only the digits of the server's created_at.
		assertEquals(server.store.find("notif", "id", "1").get("created_at").replaceAll("[^0-9]", ""), saved);

		nm.cancelAll();
		// Fetching again with that saved state posts nothing, so a notif that was already shown is
		// not shown twice.
		receiver.retrieveNotif(context, AlarmNotification.load(context));
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void theOptionsMenuEntries() throws Exception {
		TopListActivity top = open(null);
		RoboMenu menu = new RoboMenu(top);
		top.onCreateOptionsMenu(menu);
		// The options menu holds six entries.
		assertEquals(6, menu.size());

		shadowOf(top).clickMenuItem(R.id.new_item);
		// Writing an item needs a login, so without one the entry only shows the refusal toast.
		assertEquals("Vous devez être identifié pour faire cela", toast());
		shadowOf(top).clickMenuItem(R.id.search);
		assertEquals(SearchListActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		shadowOf(top).clickMenuItem(R.id.plus);
		assertEquals(Uri.parse("market://search?q=Renrora"), shadowOf(top).getNextStartedActivity().getData());
		shadowOf(top).clickMenuItem(R.id.refresh);
		// Refresh empties the list at once, then reloads all 8 forever items.
		assertTrue(top.items.isEmpty());
		TestSupport.waitFor(() -> top.items.size() == 8);

		shadowOf(top).clickMenuItem(R.id.create_shortcut);
		List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Insultes de geek", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("Raccourci ajouté à l'écran d'accueil", toast());

		File cache = new File(context.getFilesDir(), "renrora/cache");
		// The cache lives under the files dir or, when that is missing, under external storage;
		// either one must exist before the clear.
		if (!cache.isDirectory()) cache = new File(android.os.Environment.getExternalStorageDirectory(), "renrora/cache");
		assertTrue(cache.isDirectory());
		shadowOf(top).clickMenuItem(R.id.remove_cache);
		TestSupport.waitFor(() -> "Cache vidé".equals(toast()));
		assertFalse(cache.exists());
	}

	@Test
	public void theMainMenuEntriesReachTheirScreens() throws Exception {
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
		TestSupport.logIn("rtfm", "lisezmoi");
		TopListActivity top = open(null);
		String[][] expected = { { "Mon profil", "tab 2" }, { "Mes amis", "tab 1" }, { "Messages", DmsIndexListActivity.class.getName() },
				{ "Notifications", NoticesIndexListActivity.class.getName() }, { "Membres en ligne", UsersIndexListActivity.class.getName() },
				{ "Rechercher des membres", UsersSearchActivity.class.getName() }, { "Télécharger Renrora", "market://details?id=com.renrora.android.renrora9" } };
		for (int i = 0; i < expected.length; i++) {
			// Each round reopens the menu from the title bar icon, because every entry is expected
			// to close it.
			top.findViewById(R.id.titleBarIcon).performClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu.isShowing());
			ListView entries = (ListView) menu.findViewById(R.id.lvMenuItems);
			assertEquals(expected.length, entries.getAdapter().getCount());
			View entry = entries.getAdapter().getView(i, null, entries);
			assertEquals(expected[i][0], ((TextView) entry.findViewById(R.id.tvMenuItemLabel)).getText().toString());
			entry.performClick();
			Intent started = shadowOf(top).getNextStartedActivity();
			// An entry that switches tabs starts no activity, so the current tab index is
			// reported; otherwise the component's class name, or the data string for a link with
			// no component.
			String reached = started == null ? "tab " + RenroraTabActivity.tabs.getCurrentTab()
					: started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
			assertEquals(expected[i][1], reached);
			assertFalse(menu.isShowing());
		}
	}

	/** Messages of the dialogs that the tab host shows on its n-th launch. */
	static List<String> prompts(int launch) {
		// start_count is set to launch minus one before the tab host starts, so calls name
		// launches from 1.
		ActivityHelper.addIntPreference(RuntimeEnvironment.getApplication(), "settings", "start_count", launch - 1);
		// Only the dialogs shown after this count belong to this launch.
		int before = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
		List<String> messages = new ArrayList<String>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog d : shown.subList(before, shown.size())) {
			String m = String.valueOf(shadowOf((AlertDialog) d).getMessage());
			// Only the first word of each message is kept; a message with no space would make
			// indexOf return -1 and substring throw.
			messages.add(m.substring(0, m.indexOf(' ')));
		}
		return messages;
	}

	@Test
	public void theLaunchCountPromptsFollowTheirSchedules() throws Exception {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first launch shows one prompt and also posts one notification.
		assertEquals(List.of("Découvrez"), prompts(1));
		assertEquals(1, shadowOf(nm).size());
		assertEquals(List.of("Créez"), prompts(2));
		assertEquals(List.of("Découvrez"), prompts(3));
		assertEquals(List.of("Vous"), prompts(4));
		assertEquals(List.of("Invitez"), prompts(5));
		assertEquals(List.of("Faites"), prompts(8));
		// By launch 11 no prompt is due, and a logged-in user gets none on launch 6 either.
		assertEquals(List.of(), prompts(11));
		TestSupport.logIn("rtfm", "lisezmoi");
		assertEquals(List.of(), prompts(6));
	}

	@Test
	public void aLinkToAnItemOpensItOnce() throws Exception {
		// The id is the digits after the last slash, before any dash or query: 4-si-la-betise
		// gives 4, and 12?from=mail gives 12.
		assertEquals("4", ActivityHelper.extractItemIdFromUrl("/items/4-si-la-betise"));
		assertEquals("12", ActivityHelper.extractItemIdFromUrl("http://www.social-app.example/items/12?from=mail"));
		assertEquals("7", ActivityHelper.extractItemIdFromUrl("/7"));
		// A path outside items, such as a user page, gives an empty string.
		assertEquals("", ActivityHelper.extractItemIdFromUrl("/users/2"));

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.social-app.example/items/4-si-la-betise"));
		RenroraTabActivity tab = Robolectric.buildActivity(RenroraTabActivity.class, link).setup().get();
		// Intents without a component, which the launch may also start, are skipped until the item
		// screen is found.
		Intent show = shadowOf(tab).getNextStartedActivity();
		while (show != null && show.getComponent() == null) show = shadowOf(tab).getNextStartedActivity();
		assertEquals(ItemsShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("4", show.getStringExtra("item_id"));

		RenroraTabActivity again = Robolectric.buildActivity(RenroraTabActivity.class, link).setup().get();
		// A second tab host opened on the same link starts nothing, so the item opens only once.
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
