// Stand-in for AdMob's AdRequest (com.google.ads).
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
