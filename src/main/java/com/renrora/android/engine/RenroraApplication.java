/*
 * Keeps a global handle to the application, counts the distinct message and notice ids shown as
 * popups, and holds an interstitial ad.
 */
package com.renrora.android.engine;

import android.app.Application;

import com.google.ads.InterstitialAd;

import java.util.HashSet;

/**
 * The application: counts the pushed messages and notices shown as popups.
 */
public class RenroraApplication extends Application {
	private static RenroraApplication instance;

	public int dmsCount = 0;
	public int noticesCount = 0;
	protected final HashSet<String> dmsDisplayed = new HashSet<String>();
	protected final HashSet<String> noticesDisplayed = new HashSet<String>();
	protected InterstitialAd admobInterstitial;

	public static RenroraApplication getInstance() {
		// Null until onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addDmDisplayed(String dmId) {
		// An id is counted only the first time it is added; null and repeats leave the count
		// alone, so two calls with "a" give 1.
		if (dmId != null && dmsDisplayed.add(dmId)) dmsCount++;
	}

	public void addNoticeDisplayed(String noticeId) {
		if (noticeId != null && noticesDisplayed.add(noticeId)) noticesCount++;
	}

	public void setAdmobInterstitial(InterstitialAd ad) {
		admobInterstitial = ad;
	}
}
