package com.renrora.android.utils;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.renrora.android.engine.InternalCounter;
import com.renrora.api.Renrora;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

/**
 * The full screen ad (SmartAdServer) of the current screen: loaded in advance, shown on exit
 * (display) or every BACK_INTERVAL backs (displayIfOk). display* return whether one was shown.
 */
public class InterstitialHandler {
	public static final String TAG = "InterstitialHandler";
	public static final int BACK_INTERVAL = 3;

	private static InterstitialHandler instance;

	protected Activity activity;
	protected Renrora renrora;
	protected boolean mBlForce = false;
	protected SASAdView mSASView;
	protected boolean mBlSASReady = false;
	protected boolean mBlSASDisplayOnLoad = false;

	/**
	 * There is one shared handler. Each screen calls build again to rebind its own activity.
	 */
	public static synchronized InterstitialHandler getInstance() {
		if (instance == null) instance = new InterstitialHandler();
		return instance;
	}

	/** force: displayIfOk shows the ad whatever the back count. */
	public InterstitialHandler build(Activity activity, Renrora renrora, boolean force) {
		this.activity = activity;
		this.renrora = renrora;
		this.mBlForce = force;
		return this;
	}

	public void loadAll() {
		loadSAS();
	}

	public void loadSAS() {
		// The flags are reset first, so an earlier ad is never shown as if it belonged to this
		// load.
		mBlSASReady = false;
		mBlSASDisplayOnLoad = false;
		final SASAdView view = new SASAdView(activity);
		mSASView = view;
		try {
			// "siteId/pageId/formatId"
			String[] parts = renrora.getCurrentService().getPubSASBanner().split("/");
			view.loadAd(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]), true, "", new SASAdView.AdResponseHandler() {
				@Override
				public void adLoadingCompleted(SASAdElement element) {
					// A callback from an earlier load is ignored once loadSAS has replaced
					// mSASView.
					if (view != mSASView) return;
					mBlSASReady = true;
					if (mBlSASDisplayOnLoad) displaySAS();
				}

				@Override
				public void adLoadingFailed(Exception e) {
					Log.d(TAG, "SAS interstitial: " + e.getMessage());
				}
			});
		} catch (Exception e) {
			Log.d(TAG, "no SAS interstitial for this service");
		}
	}

	/** Shows the SAS interstitial if it is loaded, else as soon as it is. */
	public boolean displaySAS() {
		if (!mBlSASReady) {
			// The ad is not ready yet, so it is shown when adLoadingCompleted fires. The caller
			// gets false.
			mBlSASDisplayOnLoad = true;
			return false;
		}
		// The flags are cleared, so the same view is not added twice.
		mBlSASReady = false;
		mBlSASDisplayOnLoad = false;
		activity.addContentView(mSASView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return true;
	}

	public boolean display() {
		// Unlike displaySAS, this does not queue the ad for later when it is not ready.
		if (!mBlSASReady) return false;
		return displaySAS();
	}

	public boolean displayIfOk() {
		// The ad shows when the back count is a multiple of 3, such as 0, 3 or 6, or when forced.
		// display() is called only if that holds.
		return (mBlForce || InternalCounter.getInstance().get("back") % BACK_INTERVAL == 0) && display();
	}
}
