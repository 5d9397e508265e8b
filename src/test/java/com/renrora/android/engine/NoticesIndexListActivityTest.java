/*
 * Tests the notice loads kept on RenroraSession, the title bar's notice and message counters, the
 * notices screen, and the subtabs of the Me tab, all under the French locale against the stub
 * server. icon() reads which drawable resource a counter icon was created from, and layout()
 * measures and lays out the window so list headers and footers can be clicked. The tests compare
 * counts against session last-check times, page the notices 40 at a time, close the screen when
 * there is nothing to show, and route a pushed notice into the shown list.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.numerikart.common.CommonActivityHelper;
import com.numerikart.common.CommonHelper;
import com.renrora.android.utils.RenroraSession;
import com.renrora.stub.ApiServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Notices: the session's background loads and the title bar counters, the notices screen, the Me tab's subtabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class NoticesIndexListActivityTest {

	/**
	 * Returns the resource id the ImageView's drawable was created from, so it can be compared
	 * with R.drawable ids.
	 */
	static int icon(RenroraActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Lays the screen out, as drawing it would (list headers and rows get attached). */
	static void layout(RenroraActivity a) {
		View screen = a.getWindow().getDecorView();
		// Uses a fixed 480 by 800 window, exact in both directions.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
	}

	@Test
	public void countsWhatIsNewerThanTheLastCheck() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		// Both last-check times are set 100 * 60 before CommonHelper.time() and the session is
		// stored, so the background loads count only what is newer.
		String before = String.valueOf(CommonHelper.time() - 100 * 60);
		CommonActivityHelper.setSessionParam(RuntimeEnvironment.getApplication(), "notices_last_checked_at", before);
		CommonActivityHelper.setSessionParam(RuntimeEnvironment.getApplication(), "dms_last_checked_at", before);
		CommonActivityHelper.storeSession(RuntimeEnvironment.getApplication());
		DmsNewActivity a = Robolectric.buildActivity(DmsNewActivity.class).setup().get();
		RenroraSession session = RenroraSession.getInstance();
		TestSupport.waitFor(() -> session.mBlDmsSync && session.mBlNoticesSync);
		// 2 of the 4 notices are newer; of the 3 newer messages... only 1 received after the check (mine do not count)
		assertEquals("2", DmsActivityTest.text(a, R.id.tvTitlebarNoticesCpt));
		assertEquals("1", DmsActivityTest.text(a, R.id.tvTitlebarDmsCpt));
		// While unseen notices remain, the icon is ico_notice and not its gray form.
		assertEquals(R.drawable.ico_notice, icon(a, R.id.ivTitlebarNoticesCpt));

		// Opening the notices dialog marks them as seen, which hides the counter and grays the
		// icon; the list adapter holds the four notices plus two other entries.
		a.displayDialogNotices();
		Dialog notices = ShadowDialog.getLatestDialog();
		assertTrue(notices.isShowing());
		assertEquals(4, ((ListView) notices.findViewById(R.id.lvNotices)).getAdapter().getCount() - 2);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tvTitlebarNoticesCpt).getVisibility());
		assertEquals(R.drawable.ico_notice_gray, icon(a, R.id.ivTitlebarNoticesCpt));
		// Opening the messages dialog grays the message icon in the same way.
		a.displayDialogDms();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.ico_dm_gray, icon(a, R.id.ivTitlebarDmsCpt));
	}

	@Test
	public void listsTheSessionsNoticesRefreshesAndLoadsMore() throws Exception {
		ApiServer server = TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		NoticesIndexListActivity n = Robolectric.buildActivity(NoticesIndexListActivity.class).setup().get();
		// The screen shows the session's four notices, newest first, and hides the title bar
		// counter.
		TestSupport.waitFor(() -> n.noticeAdapter.getCount() == 4);
		assertEquals(List.of("rtfm a commenté votre insulte", "rtfm vous a mentionné", "kernel_panic a voté pour votre insulte", "pebkac vous suit"),
				DmsActivityTest.bodies(RenroraSession.getInstance().mNotices));
		assertEquals(View.INVISIBLE, n.findViewById(R.id.tvTitlebarNoticesCpt).getVisibility());

		// Forty-one extra notices for user 1 make 45 in all; the refresh shows a first page of 40,
		// and load-more brings the last 5, with the oldest fixture notice at index 44.
		for (int i = 0; i < 41; i++) server.store.notice("1", "5", "jadore", "5", "octet_rebelle adore votre insulte");
		// The refresh header and load-more footer are only reachable after a layout pass.
		layout(n);
		n.vRefresh.findViewById(R.id.btnMBRefresh).performClick();
		TestSupport.waitFor(() -> n.noticeAdapter.getCount() == 40);
		n.vLoadMoreItems.findViewById(R.id.btn_loadmore).performClick();
		TestSupport.waitFor(() -> n.noticeAdapter.getCount() == 45);
		assertEquals("pebkac vous suit", n.noticeAdapter.getItem(44).getBody());
		// The notices come from the current service and not from the plain-http notices endpoint.
		assertFalse(TestSupport.requested("GET http://www.quotes-geek.example/api/notices.xml"));

		// The newest notice points to item 5, and tapping its row opens the item screen for it.
		n.noticeAdapter.getView(0, null, n.lvNotices).performClick();
		Intent item = shadowOf(n).getNextStartedActivity();
		assertEquals(ItemsShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("5", item.getStringExtra("item_id"));
	}

	@Test
	public void closesWhenThereIsNoNotice() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("octet_rebelle", "binaire");
		NoticesIndexListActivity loading = Robolectric.buildActivity(NoticesIndexListActivity.class).setup().get();
		// A user with no notices gets a screen that finishes itself and shows the "no
		// notification" toast.
		TestSupport.waitFor(loading::isFinishing);
		assertEquals("Aucune notification", ShadowToast.getTextOfLatestToast());
		// once loaded, the next opening closes at once
		ShadowToast.reset();
		// The toasts are reset first, so the toast seen here comes from the second opening, which
		// is already finishing right after setup.
		assertTrue(Robolectric.buildActivity(NoticesIndexListActivity.class).setup().get().isFinishing());
		assertEquals("Aucune notification", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void meTabSubtabsFillTheirLists() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("sudo_sandwich", "chocolatine");
		ParametersActivity me = Robolectric.buildActivity(ParametersActivity.class).setup().get();
		// Each subtab loads its own list, and a layout follows each one so the list it shows gets
		// its rows attached.
		me.onBtnSubTabClicked(me.findViewById(R.id.btnItems));
		TestSupport.waitFor(() -> me.items.size() == 2);
		layout(me);
		me.onBtnSubTabClicked(me.findViewById(R.id.btnDM));
		TestSupport.waitFor(() -> me.dms.size() == 2);
		layout(me);
		me.onBtnSubTabClicked(me.findViewById(R.id.btnNotices));
		// The notices subtab fills two lists, four notices and one mention.
		TestSupport.waitFor(() -> me.notices.size() == 4 && me.mentions.size() == 1);
		layout(me);
		assertEquals("rtfm vous a mentionné", me.mentions.get(0).getBody());
		assertTrue(me.findViewById(R.id.lvUserShowMentions).isShown());
		assertFalse(TestSupport.requested("GET http://www.quotes-geek.example/api/notices.xml"));

		// a pushed notice goes to the shown notices list, without a popup
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.renrora.android.engine.DISPLAY_MESSAGE")
				.putExtra("notice_id", "8").putExtra("item_id", "2").putExtra("action", "votes_create").putExtra("body", "Nouveau vote"));
		// The pushed notice is put first in the shown notices list, making five, and the popup
		// stays GONE.
		TestSupport.waitFor(() -> me.notices.size() == 5);
		assertEquals("Nouveau vote", me.notices.get(0).getBody());
		assertEquals(View.GONE, me.findViewById(R.id.popup_window).getVisibility());

		// its refresh header reloads it from the server
		((ListView) me.findViewById(R.id.lvUserShowNotices)).getChildAt(0).findViewById(R.id.btnMBRefresh).performClick();
		// The refresh reloads from the server, which does not hold the pushed notice, so the list
		// drops back to four.
		TestSupport.waitFor(() -> me.notices.size() == 4);
	}
}
