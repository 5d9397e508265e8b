// Stand-in for the Facebook Android SDK's FacebookError (an error answered by Facebook).
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
