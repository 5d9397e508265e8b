// Stand-in for the Facebook Android SDK's DialogError (the login dialog's error).
package com.facebook.android;

public class DialogError extends Throwable {
}
