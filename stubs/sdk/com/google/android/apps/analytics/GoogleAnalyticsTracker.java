// Stand-in for the Google Analytics for Android SDK's tracker: page views are only recorded in memory (getPageViews()).
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> mPageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
	}

	public void setDebug(boolean debug) {
	}

	public synchronized void trackPageView(String page) {
		mPageViews.add(page);
	}

	public synchronized List<String> getPageViews() {
		return new ArrayList<String>(mPageViews);
	}

	/**
	 * Sends nothing; the SDK's dispatch sends the queued page views to Google Analytics.
	 */
	public void dispatch() {
	}

	public void stop() {
	}
}
