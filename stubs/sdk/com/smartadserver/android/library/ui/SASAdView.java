// Stand-in for the SmartAdServer SDK's SASAdView: an empty view whose every load fails (posted on the main looper).
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends View {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface AdResponseHandler {
		public void adLoadingCompleted(SASAdElement adElement);
		public void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context) {
		super(context);
		setVisibility(GONE); // no ad is ever shown
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
		// The SDK fetches the ad from its server; here no request is made.
		mHandler.post(new Runnable() {
			public void run() {
				handler.adLoadingFailed(new Exception("no ad"));
			}
		});
	}

	public void handleKeyUpEvent(int keyCode, KeyEvent event) {
	}

	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
