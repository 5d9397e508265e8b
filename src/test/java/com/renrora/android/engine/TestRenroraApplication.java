package com.renrora.android.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrora.android.utils.RenroraSession;

import java.lang.reflect.Method;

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
		RenroraSession session = RenroraSession.getInstance();
		for (int i = 0; i < 100 && (session.mBlDmsLoading || session.mBlNoticesLoading); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
