// Stand-in for the SmartAdServer SDK's banner view (see SASAdView: no ad ever loads).
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

	public SASBannerView(Context context) {
		super(context);
	}
}
