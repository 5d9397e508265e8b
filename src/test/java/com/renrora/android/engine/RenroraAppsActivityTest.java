package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Renrora tab: it opens the store's listing, and stays open on a device with no store app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class RenroraAppsActivityTest {

	@Test
	public void opensTheStoreListingOrStaysWithoutAStore() {
		RenroraAppsActivity apps = Robolectric.buildActivity(RenroraAppsActivity.class).setup().get();
		// The tab starts the store listing as soon as it opens.
		assertEquals("market://details?id=com.renrora.android.renrora9", shadowOf(apps).getNextStartedActivity().getDataString());

		// no app on the device opens store links
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws when no activity can take an intent. The tab
		// must catch this and stay open.
		RenroraAppsActivity none = Robolectric.buildActivity(RenroraAppsActivity.class).setup().get();
		assertFalse(none.isFinishing());
		assertNull(shadowOf(none).getNextStartedActivity());
	}
}
