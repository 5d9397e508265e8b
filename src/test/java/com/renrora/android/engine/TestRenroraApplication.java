package com.renrora.android.engine;

import com.renrora.android.utils.RenroraSession;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.TestLifecycleApplication;

/** The application as the tests run it (robolectric.properties): after each test, the session's background loads
 * answer before Robolectric resets the main looper, so that none answers into the next test's start. */
public class TestRenroraApplication extends RenroraApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		// The session's load flags are shared with the background tasks, which clear them when
		// they answer.
		RenroraSession session = RenroraSession.getInstance();
		BooleanSupplier answered = () -> !session.mBlDmsLoading && !session.mBlNoticesLoading;
		// nothing in flight: the looper is left as the test left it
		if (answered.getAsBoolean()) return;
		try {
			// Polls for up to 10 s. If that runs out, waitFor's AssertionError fails the test that
			// just ended.
			TestSupport.waitFor(answered);
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the runner instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}
}
