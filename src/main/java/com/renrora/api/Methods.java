/*
 * Delegates to ApiHelpers.inputStreamToString, so a read failure gives "".
 */
package com.renrora.api;

import java.io.InputStream;

public class Methods {

	public static String parseISToString(InputStream is) {
		return ApiHelpers.inputStreamToString(is);
	}
}
