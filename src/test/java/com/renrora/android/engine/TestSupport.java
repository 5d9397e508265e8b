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

	private static ApiServer server;

	/** Stops the previous server, starts one on a fresh copy of the seed and forgets the app's shared state. */
	public static ApiServer startServer() throws Exception {
		if (server != null) server.stop();
		server = new ApiServer();
		server.start();
		Locale.setDefault(Locale.FRANCE);
		if (System.getenv("LOGS") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		RenroraTabActivity.renrora = null;
		RenroraTabActivity.tracker = null;
		return server;
	}

	/** Idles the main looper (where onPostExecute runs) until the condition holds, 10 s at the most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** The texts that a view tree shows, in order. */
	public static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
