// Stand-in for the Swelen ad SDK's SwelenAdView: an empty view that tells its listener no ad was found
// (posted on the main looper).
package com.swelen.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class SwelenAdView extends View {
	private static final int ERR_NO_AD_FOUND = 3;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public SwelenAdView(Context context, String slot) {
		super(context);
		setVisibility(GONE); // no ad is ever shown
	}

	public void setAdListener(final SwelenAdListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onAdError(SwelenAdView.this, ERR_NO_AD_FOUND);
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
