/*
 * Sends the user straight to a store page when the screen is created. Unless
 * ActivityHelper.isOrangeMarket is true, it starts an ACTION_VIEW intent on a market URI: a search
 * when ActivityHelper.isMashup is true, and a details page otherwise. In the other case it loads a
 * web page into the JavaScript-enabled WebView.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class RenroraAppsActivity extends Activity {

    private WebView mWebView;
    private boolean isOrangeMarket = false;
    private boolean blStarted = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.waluuapps_tab);

	    mWebView = (WebView) findViewById(R.id.WaluuappsWebView);
	    mWebView.getSettings().setJavaScriptEnabled(true);

	    // Runs after mWebView is bound, because the isOrangeMarket branch loads a page into it.
	    startGooglePlayStore();
	}

	@Override
	public void onStart() {
	    super.onStart();

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void startGooglePlayStore() {
		Log.i("RenroraAppsActivity","ActivityHelper.isMashup(this) = "+ActivityHelper.isMashup(this));
		isOrangeMarket = ActivityHelper.isOrangeMarket(this);
		if (!isOrangeMarket) {
			try {
			if (ActivityHelper.isMashup(this)) {
				String url = "market://search?q=waluu&c=apps&safe=0&so=1&sort=0";
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse(url));
			    startActivity(intent);
			}
			else {
				String url = "market://details?id=com.renrora.android.renrora9";
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse(url));
			    startActivity(intent);
			}
			// Set only when startActivity returned; an ActivityNotFoundException skips it and is
			// only logged.
			blStarted = true;
			} catch (ActivityNotFoundException e) {
				Log.e("RenroraAppsActivity", "no app opens store links", e);
			}
		}
		else {
			// ORANGE MARKET
			mWebView.loadUrl("https://www.social-host.example/pages/about");
		}
	}
}
