// Stand-in for AdMob's InterstitialAd (com.google.ads): never ready, there is no ad.
package com.google.ads;

public class InterstitialAd implements Ad {

	public boolean isReady() {
		return false;
	}
}
