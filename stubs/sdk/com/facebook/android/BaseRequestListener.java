// Stand-in for the Facebook Android SDK sample's BaseRequestListener (the answer of a Graph API request).
package com.facebook.android;

public abstract class BaseRequestListener {

	public abstract void onComplete(String response, Object state);
}
