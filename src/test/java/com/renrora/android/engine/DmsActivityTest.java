/*
 * Drives the direct-message screens through Robolectric under the French locale, and each test
 * starts the stub API server and logs in before building any activity. The helpers build a
 * conversation from a "user_id" extra, accept the latest alert dialog, and read a view's text. The
 * tests cover sending and deleting in a conversation, opening conversations from the index,
 * composing from the Me tab and returning the result to it, and routing DISPLAY_MESSAGE broadcasts
 * either to the popup or to the open conversation. Server-side effects are checked through the
 * stub's store and its record of requests.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrora.android.utils.RenroraSession;
import com.renrora.api.pojo.Pojo;
import com.renrora.stub.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages: a conversation, the conversations index, a new message from the Me tab, the push popups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class DmsActivityTest {

	/**
	 * Collects each pojo's body in list order, so a whole list can be compared with a single
	 * List.of assertion; an empty list gives an empty result.
	 */
	static List<String> bodies(List<? extends Pojo> list) {
		List<String> out = new ArrayList<String>();
		for (Pojo p : list) out.add(p.getBody());
		return out;
	}

	/**
	 * Builds and fully sets up the conversation screen for one other user, whose id travels as the
	 * "user_id" extra.
	 */
	static DmsActivity conversation(String userId) {
		return Robolectric.buildActivity(DmsActivity.class, new Intent().putExtra("user_id", userId)).setup().get();
	}

	/**
	 * Clicks the positive button of the most recent alert dialog, so it must come right after the
	 * click that opened the confirmation or an older dialog would be accepted.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Casts the found view to TextView, so the id must name a TextView or a subclass such as an
	 * EditText.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void conversationSendsDeletesAndIsRemoved() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		// Messages load asynchronously, so each step waits on the list size before asserting; the
		// three fixture messages come back oldest first.
		DmsActivity a = conversation("2");
		TestSupport.waitFor(() -> a.dms.size() == 3);
		assertEquals(List.of("Tu as redémarré le serveur ?", "Oui, deux fois.", "Alors lis le manuel."), bodies(a.dms));
		assertEquals("rtfm", a.displayedUser.getLogin());

		a.etDmsBody.setText("RTFM toi-même");
		// The sent message is appended last, at index 3, and the request log shows it went out as
		// a POST to the messages endpoint.
		a.onBtnSubmitClicked(a.etDmsBody);
		TestSupport.waitFor(() -> a.dms.size() == 4);
		assertEquals("RTFM toi-même", a.dms.get(3).getBody());
		assertTrue(TestSupport.requested("POST https://www.chatapp.example/api/dms.xml"));

		// The first row is rendered straight from the adapter and its delete button asks for
		// confirmation; once the oldest message is removed, the second one becomes first.
		a.dmAdapter.getView(0, null, a.dmsListView).findViewById(R.id.btnDmDestroy).performClick();
		confirm();
		TestSupport.waitFor(() -> a.dms.size() == 3);
		assertEquals("Oui, deux fois.", a.dms.get(0).getBody());

		// Destroying the whole conversation finishes the screen, and reopening it gives the
		// empty-list toast and no messages.
		a.btnDmsDestroyConv.performClick();
		confirm();
		TestSupport.waitFor(a::isFinishing);
		DmsActivity again = conversation("2");
		TestSupport.waitFor(() -> "Aucun message".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, again.dms.size());
	}

	@Test
	public void indexListsOneRowPerUserAndOpensTheConversation() throws Exception {
		// The server handle is kept so the dm table can be read after a conversation is destroyed.
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		DmsNewActivity screen = Robolectric.buildActivity(DmsNewActivity.class).setup().get();
		// The title bar's message counter starts the index, and the captured intent is replayed to
		// build that screen.
		screen.findViewById(R.id.rlTitlebarDmsCpt).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		DmsIndexListActivity index = Robolectric.buildActivity(DmsIndexListActivity.class, intent).setup().get();
		// The index holds one row per other user, each showing the last message exchanged with
		// that user.
		TestSupport.waitFor(() -> index.dms.size() == 2);
		assertEquals(List.of("Alors lis le manuel.", "Ton dernier commit casse tout."), bodies(index.dms));
		View row = index.dmAdapter.getView(1, null, index.dmsListView);
		assertEquals("kernel_panic", ((TextView) row.findViewById(R.id.tvDmUserLogin)).getText().toString());
		row.performClick();
		assertEquals("3", shadowOf(index).getNextStartedActivity().getStringExtra("user_id"));

		// a row whose last message is mine opens and deletes the conversation with the other person
		TestSupport.logIn("rtfm", "lisezmoi");
		// For this user, the first row's last message is their own, yet the chat opens on the
		// other person's login, and destroying it leaves only the rows with ids 4 and 5 in the
		// store.
		DmsIndexListActivity mine = Robolectric.buildActivity(DmsIndexListActivity.class).setup().get();
		TestSupport.waitFor(() -> mine.dms.size() == 2);
		mine.dmAdapter.getView(0, null, mine.dmsListView).performClick();
		DmsActivity chat = Robolectric.buildActivity(DmsActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
		assertEquals("@sudo_sandwich", text(chat, R.id.userbarName));
		chat.btnDmsDestroyConv.performClick();
		confirm();
		TestSupport.waitFor(chat::isFinishing);
		List<String> left = new ArrayList<String>();
		for (Map<String, String> dm : server.store.table("dm")) left.add(dm.get("id"));
		assertEquals(List.of("4", "5"), left);

		TestSupport.logIn("octet_rebelle", "binaire");
		// For a user with no messages, the check waits until the loading view is gone before
		// reading the toast.
		DmsIndexListActivity none = Robolectric.buildActivity(DmsIndexListActivity.class).setup().get();
		TestSupport.waitFor(() -> none.rlLoading.getVisibility() == View.GONE);
		assertEquals("Aucun message", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newMessageFromTheMeTab() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		ParametersActivity me = Robolectric.buildActivity(ParametersActivity.class).setup().get();
		// The new-item button of the Me tab shows a chooser whose first entry starts the
		// new-message screen for a result.
		me.onBtnItemsNewClicked(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(me).getNextStartedActivityForResult().intent;
		DmsNewActivity n = Robolectric.buildActivity(DmsNewActivity.class, intent).setup().get();
		EditText login = (EditText) n.findViewById(R.id.etDmNewToUserLogin), body = (EditText) n.findViewById(R.id.etDmsBody);

		// An unknown login gets the server's "no such member" toast, and a body made only of a
		// space gets the empty-message toast.
		login.setText("personne");
		body.setText("Salut");
		n.findViewById(R.id.btnDmsSubmit).performClick();
		TestSupport.waitFor(() -> "Ce membre n'existe pas.".equals(ShadowToast.getTextOfLatestToast()));
		login.setText("pebkac");
		body.setText(" ");
		n.findViewById(R.id.btnDmsSubmit).performClick();
		TestSupport.waitFor(() -> "Le message est vide.".equals(ShadowToast.getTextOfLatestToast()));
		body.setText("Redémarre ta chaise.");
		// A valid login and body finish the screen with RESULT_OK after a POST to the messages
		// endpoint.
		n.findViewById(R.id.btnDmsSubmit).performClick();
		TestSupport.waitFor(n::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		assertTrue(TestSupport.requested("POST https://www.chatapp.example/api/dms.xml"));

		// Handing RESULT_OK back to the Me tab reloads its messages; there the newest message
		// comes first, at index 0, not last as in a conversation.
		shadowOf(me).receiveResult(intent, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> me.dms.size() == 3);
		assertEquals("Redémarre ta chaise.", me.dms.get(0).getBody());
		assertTrue(me.findViewById(R.id.lvUserShowDms).isShown());
	}

	@Test
	public void pushPopupsRouteByTheirExtra() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		DmsIndexListActivity a = Robolectric.buildActivity(DmsIndexListActivity.class).setup().get();
		RenroraSession session = RenroraSession.getInstance();
		// Waits for both session syncs and the index load, so the counters checked later start
		// from settled values.
		TestSupport.waitFor(() -> session.mBlDmsSync && session.mBlNoticesSync && a.dms.size() == 2);
		RenroraApplication app = (RenroraApplication) RuntimeEnvironment.getApplication();
		View popup = a.findViewById(R.id.popup_window);
		// The unread notice count is captured here so the notice broadcast can be checked as
		// exactly one more.
		int unreadNotices = session.mINoticesUnreadCount;

		// A broadcast with "dm_id" counts as a message: the popup shows the login and the quoted
		// body, the title bar and app.dmsCount reach 1, and tapping the popup opens the
		// conversation with user 3.
		app.sendBroadcast(new Intent("com.renrora.android.engine.DISPLAY_MESSAGE").putExtra("dm_id", "9").putExtra("user_id", "3")
				.putExtra("user_login", "kernel_panic").putExtra("body", "Tu as lu mon message ?"));
		TestSupport.waitFor(popup::isShown);
		assertEquals("kernel_panic : «Tu as lu mon message ? »", text(a, R.id.popup_body));
		assertEquals("1", text(a, R.id.tvTitlebarDmsCpt));
		assertEquals(1, app.dmsCount);
		popup.performClick();
		assertEquals("3", shadowOf(a).getNextStartedActivity().getStringExtra("user_id"));

		// A broadcast with "notice_id" instead raises app.noticesCount and the notice counter by
		// one, and the popup then opens the item screen for "item_id".
		app.sendBroadcast(new Intent("com.renrora.android.engine.DISPLAY_MESSAGE").putExtra("notice_id", "7").putExtra("item_id", "2")
				.putExtra("body", "rtfm a aimé votre insulte"));
		TestSupport.waitFor(() -> app.noticesCount == 1);
		assertEquals(String.valueOf(unreadNotices + 1), text(a, R.id.tvTitlebarNoticesCpt));
		popup.performClick();
		Intent item = shadowOf(a).getNextStartedActivity();
		assertEquals(ItemsShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("2", item.getStringExtra("item_id"));

		// the open conversation with that user takes the message itself
		a.onPause();
		// The index is paused first, and then the conversation with user 3 opens with its single
		// message.
		DmsActivity chat = conversation("3");
		TestSupport.waitFor(() -> chat.dms.size() == 1);
		app.sendBroadcast(new Intent("com.renrora.android.engine.DISPLAY_MESSAGE").putExtra("dm_id", "10").putExtra("user_id", "3")
				.putExtra("user_login", "kernel_panic").putExtra("body", "Alors ?"));
		// The message is appended to the open chat, the chat's popup stays GONE, and app.dmsCount
		// still goes up, to 2.
		TestSupport.waitFor(() -> chat.dms.size() == 2);
		assertEquals("Alors ?", chat.dms.get(1).getBody());
		assertEquals(View.GONE, chat.findViewById(R.id.popup_window).getVisibility());
		assertEquals(2, app.dmsCount);
	}
}
