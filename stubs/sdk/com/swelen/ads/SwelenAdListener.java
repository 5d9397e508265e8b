// Stand-in for the Swelen ad SDK's SwelenAdListener.
package com.swelen.ads;

public interface SwelenAdListener {
	public void onAdClick(SwelenAdView adView);
	public void onAdClose(SwelenAdView adView);
	public void onAdError(SwelenAdView adView, int error);
	public boolean onAdLoaded(SwelenAdView adView);
	public void onAdShow(SwelenAdView adView);
}
