/*
 * User search screen built on RenroraListActivity. Pressing Enter or the submit button reads the
 * field, clears the user list and starts a background users request with task id 72. Submitting
 * also saves the query to the "searchPrefs" preferences and hides the button row and the keyboard.
 * Touching the field shows the button row. Each result row's toggle button follows or unfollows
 * that user, chosen by whether the current user already follows them, and restyles itself at once.
 * Unlike the item search, no results are published to the tab activity.
 */
package com.renrora.android.engine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renrora.api.Http;
import com.renrora.api.pojo.User;

public class SearchUsersListActivity extends RenroraListActivity {
	protected EditText etQuery;
	protected LinearLayout llSearchTab;
	protected TableLayout tlSearchBtns;
	protected View mVwHeader;
	/**
	 * Starts as "" and is only changed on submit.
	 */
	private String query = "";
	
	public SearchUsersListActivity(){
		iMainLayout = R.layout.search_users_tab;	
		mIntUsersList = R.id.lvSearchUsers;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		etQuery.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		    Log.d("RenroraListActivity","onKey "+ keyCode);
		    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		            (keyCode == KeyEvent.KEYCODE_ENTER)) {
		    	onBtnSubmitClicked( v);
		    	return true; // consume.
		    }
		    return false; // pass on to other listeners.
		}
		});	
	
  		etQuery.setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Forwards the touch, focuses the field and shows the button row; returning true
				// consumes the event.
				v.onTouchEvent(event);
				v.requestFocus();
				tlSearchBtns.setVisibility(View.VISIBLE);
				
				return true;
			}});
	
		
		if (!isPremium) {
		}
		
		// query starts as "", so this search never runs when the screen is created.
		if (query.length()>0) {
			Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.search_message), query), Toast.LENGTH_SHORT).show();
		
			Http http = getRequest();		
			// task id 72: users index
			new BackgroundTask().execute(72, http);
			
		}
		
	}
	
	public void onStart() {
		super.onStart();
	}

	public void onTbtnUserRowClicked(View view) {
		// -> if user is already followed we remove follower if not we create a follow	
		ToggleButton but = (ToggleButton) view;
		// The button's tag must hold the row's position in users; a null tag throws when unboxed
		// for users.get.
		Integer position = (Integer) but.getTag();
		
		User user = users.get(position);
		if (user != null) {
			// The choice uses the follow state before the task runs, and the button is restyled at
			// once without waiting for the task's result.
			boolean isFollowing = renrora.getCurrentUser().isFollowing(user.getId()); 
			if (!isFollowing) {
				taskFollowsCreate(user.getId());				
				but.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_44));
				but.setTextColor(getResources().getColor(R.color.white));
				but.setShadowLayer(1, 0, 1, getResources().getColor(R.color.black));
			} else {
				taskFollowsDestroy(user.getId());
				but.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_titlebar_submenu));
				but.setTextColor(getResources().getColor(R.color.black));
				// A zero radius removes the shadow that following added.
				but.setShadowLayer(0, 0, 0, R.color.white);
			}			
		}
			
	}	
	
	
	/**
	 * Builds a GET for users.xml with locale, q and per_page, but no page parameter.
	 */
	public Http getRequest() {
		Bundle params = new Bundle();
		addLocale(params);
		params.putString("q", query);
		params.putString("per_page", getResources().getString(R.string.per_page));
			
		Http http = new Http("GET", "http://www.social.example/api/users.xml", params, null);
		return http;
	}
		

	
	public void uiMapping() {
		super.uiMapping();
		this.etQuery = (EditText) findViewById(R.id.etSearchUsersQuery);
		this.llSearchTab = (LinearLayout) findViewById(R.id.llSearchTab);
		this.tlSearchBtns = (TableLayout) findViewById(R.id.tlSearchBtns);
	}
	
	public void onBtnSubmitClicked(View view) {
		Log.i("RenroraListActivity","onBtnSubmitClicked");
		if (etQuery != null) {
			query = etQuery.getText().toString();
		}
		Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.search_message), query), Toast.LENGTH_SHORT).show();
		// Clears the list before the new request so earlier results are dropped.
		users.clear();
		
		Bundle params = new Bundle();
		addLocale(params);
		params.putString("q", query);
		// Builds its request inline with locale and q only, rather than through getRequest, so
		// per_page is not sent from here.
		Http http = new Http("GET", "http://www.social.example/api/users.xml", params, null);
		new BackgroundTask().execute(72, http);
		onItemsIndexLoading();
		
		ActivityHelper.closeKeyboard(this, view);

	
		SharedPreferences prefs = getSharedPreferences(
                "searchPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("query", query);
        // The saved preference file and key are the same ones the item search writes, so each
        // search overwrites the other's saved query.
        editor.commit();
        
		closeInput(view);
	}
	
	public void onBtnCancelClicked(View view) {
		Log.d("RenroraListActivity","onBtnCancelClicked");
		closeInput(view);
	}
	
	public void closeInput(View view) {		
		tlSearchBtns.setVisibility(View.GONE);
		ActivityHelper.closeKeyboard(this, view);
	}
	

	/**
	 * Left empty, so user results are not handed to the tab activity.
	 */
	@Override
	public void updateRenroraTabItems() {
	}




}
