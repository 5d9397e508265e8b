/*
 * Shows a paged list of users loaded from the host, resource and query string passed in the
 * intent, with an optional HTML message bar. onCreate turns the query string into a Bundle and
 * requests page 1; load-more raises the page and requests again, reusing the same parameters.
 * postExecuteUsersIndex closes the screen on failure and shows the load-more controls on success.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;

public class UsersIndexListActivity extends RenroraListActivity {
	
	public static final String TAG = "UsersIndexActivity";

	/**
	 * The page number sent as "page" with each request; it starts at 1 and only grows.
	 */
	protected int currentPageUsers = 1;
	
	protected Bundle params;
	protected String host = "",
						resource = "", 
						message = "";
	//============================================================================================

	
	
	public UsersIndexListActivity()
	{
		this.iMainLayout = R.layout.users_index;
		this.mIntUsersList = R.id.lvUsersIndex;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		users.clear();
		Intent intent = getIntent();
	
		Bundle b = intent.getExtras();
		
		// Any extras bundle replaces all four defaults, and a missing key gives null.
		host = "www.sample-site.example";
		resource = "";
		message = "";
		String paramsStr = "";
		
		if (b != null)
		{
			host = b.getString("host");
			resource = b.getString("resource");
			paramsStr = b.getString("params");
			message = b.getString("message");
		}
		
		
		params = new Bundle();
		this.addLocale(params);
		
		// Without a resource the screen closes and no request is made.
		if (resource == null || resource.equals("")) this.finish();
		else
		{
			if (paramsStr != null && !paramsStr.equals(""))
			{
				String[] paramsArray = paramsStr.split("&");
				Log.d("UsersIndexActivity", paramsArray[0]);
				for (int i=0; i<paramsArray.length ; i++)
				{ 
					// Only exact key=value pairs are kept; "a=b=c" or "a" is skipped. Values are
					// URI-decoded and keys are not, so "q=a%20b" becomes q = "a b".
					String[] kv = paramsArray[i].split("=");
					if (kv.length == 2)
					{
						Log.d("UsersIndexActivity", "params.putString"+kv[0] + " " + kv[1]);
						params.putString(kv[0], Uri.decode(kv[1]));
					}
				}
			}
			Log.d("UsersIndexActivity", "Message " + message);
			if (message!= null && message.length() > 0)
			{
				vMessageBar.setVisibility(View.VISIBLE);
				tvMessageBar.setText(Html.fromHtml(message));
					
			}
			
			taskUsersIndex();
		}
		
		
	}
	@Override
	public void onStart() {
		super.onStart();
	
	}
	
	public void onUsersIndexLoading()
	{
		// The full loading view appears only for the first page; later pages show just the small
		// progress bar.
		if (currentPageUsers < 2 && rlLoading != null) {
			rlLoading.setVisibility(View.VISIBLE);
			vLoadMoreUsers.setVisibility(View.GONE);
		}
		pbLoadMoreUsers.setVisibility(View.VISIBLE);
		btnLoadMoreUsers.setVisibility(View.GONE);
	}
	
	/*
	 * Callbacks onClick()
	 */
	
	@Override
	public void onBtnServicesClicked(View v)
	{
		this.finish();
	}
	
	@Override
	public void onBtnLoadMoreClicked(View view)
	{
		currentPageUsers++;
		taskUsersIndex();
	}
	
	
	/*
	 * Asynchrone Tasks
	 */
	
	public void taskUsersIndex()
	{
		// Overwrites "page" in the shared params, so each request carries the current page.
		params.putString("page", String.valueOf(currentPageUsers));
		
		Http http = new Http("GET", "http://"+ host +resource, params, null);
		new BackgroundTask().execute(72, http);
		
		onUsersIndexLoading();
	}
	
	@Override
	public boolean postExecuteUsersIndex(RenroraResponse r)
	{
		// A failure on any page, not only the first, closes the screen.
		boolean res = super.postExecuteUsersIndex(r);
		
		if (!res)
		{
			this.finish();
			
		}else
		{
			vLoadMoreUsers.setVisibility(View.VISIBLE);
			pbLoadMoreUsers.setVisibility(View.GONE);
			btnLoadMoreUsers.setVisibility(View.VISIBLE);
		}
		
		return res;
		
	}
	
	
}
