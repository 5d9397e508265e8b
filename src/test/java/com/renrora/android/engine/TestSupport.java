package com.renrora.android.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrora.stub.ApiServer;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Shared by the app's tests: a fresh API replacement, a French device and a bounded wait for background tasks. */
public class TestSupport {

	/**
	 * Static per class loader, and every Robolectric sandbox loads its own copy.
	 */
	private static ApiServer server;

	/** Stops the previous server, starts one on a fresh copy of the seed and forgets the app's shared state. */
	public static ApiServer startServer() throws Exception {
		if (server != null) server.stop();
		// a test class of another Robolectric sandbox (e.g. StartAppTest's graphics mode) has its own static server
		Object other = System.getProperties().get("stub.server.stop");
		// System properties are shared by the whole JVM, so this reaches a server started in
		// another sandbox.
		if (other instanceof Runnable) ((Runnable) other).run();
		server = new ApiServer();
		server.start();
		System.getProperties().put("stub.server.stop", (Runnable) server::stop);
		// Matches the "fr" qualifier of the tests, so formatted numbers and dates follow French
		// rules.
		Locale.setDefault(Locale.FRANCE);
		if (System.getenv("LOGS") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		// Statics outlive a test inside a sandbox. Clearing them keeps one test's client, tracker
		// and session out of the next.
		RenroraTabActivity.renrora = null;
		RenroraTabActivity.tracker = null;
		com.renrora.android.utils.RenroraSession session = com.renrora.android.utils.RenroraSession.getInstance();
		session.clear();
		// Without this, afterTest would wait on loads begun by an earlier test.
		session.mBlDmsLoading = session.mBlNoticesLoading = false;
		return server;
	}

	/** Signs a seed user in, as the app's sign-in leaves it: the current user of RenroraTabActivity.renrora, saved in the session prefs. */
	public static void logIn(String login, String password) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		RenroraTabActivity.renrora = new com.renrora.api.Renrora(app);
		// A refused seed login fails the test here rather than later in the app.
		if (!RenroraTabActivity.renrora.checkCredentials(login, password)) throw new AssertionError("no login " + login);
		// Cleared first, so no field of a previously signed-in user is left behind. commit writes
		// synchronously.
		android.content.SharedPreferences.Editor prefs = app.getSharedPreferences(com.renrora.api.Renrora.PREFS, 0).edit().clear();
		RenroraTabActivity.renrora.getCurrentUser().getFields().forEach(prefs::putString);
		prefs.commit();
	}

	/** Idles the main looper (where onPostExecute runs) until the condition holds, 10 s at the most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds × 50 ms is 10 s. The condition is tested after each idle, so one that is
		// already true returns with no sleep.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** A gallery whose images have no file path: each query answers one row of nulls. */
	public static class NoPathProvider extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// One column per projected name. A null projection would throw here.
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			cursor.addRow(new Object[projection.length]);
			return cursor;
		}
		public String getType(android.net.Uri uri) { return "image/jpeg"; }
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Whether the app sent a request that starts with this method and URL (Http logs each one). */
	public static boolean requested(String methodAndUrl) {
		// A prefix match: "GET /items" also matches a logged "GET /items/4".
		return org.robolectric.shadows.ShadowLog.getLogsForTag("Http").stream().anyMatch(log -> log.msg.startsWith(methodAndUrl));
	}

	/** The texts that a view tree shows, in order. */
	public static void texts(View v, List<String> out) {
		// A GONE or INVISIBLE view hides its whole subtree. Empty texts are skipped, and the walk
		// is depth-first, in child order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
