// Stand-in for the com.numerikart.common library's CommonHelper.
package com.numerikart.common;

public class CommonHelper {

	/** Now, in seconds. */
	public static long time() {
		return System.currentTimeMillis() / 1000;
	}
}
