// Stand-in for AdMob's banner AdView (com.google.ads): an empty view; a load reports NO_FILL to its listener.
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener mAdListener;

	public AdView(Context context, String adUnitId) {
		super(context);
		setVisibility(GONE); // no ad is ever shown
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		final AdListener listener = mAdListener;
		// AdMob's loadAd fetches an ad even with no listener set; here nothing happens.
		if (listener == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}
}
