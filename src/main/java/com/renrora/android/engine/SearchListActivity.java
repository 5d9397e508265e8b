/*
 * Item search screen built on RenroraListActivity. A query passed in the launch intent's "query"
 * extra is put into the field and searched at once. After that, pressing Enter or the submit
 * button re-reads the field, resets the results to page 1 and starts a background items request
 * with task id 1. Submitting also saves the query to the "searchPrefs" preferences and hides the
 * button row and the keyboard. Touching the field shows the button row. Results are published to
 * RenroraTabActivity.searchItems through updateRenroraTabItems.
 */
package com.renrora.android.engine;

import android.content.Intent;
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

import com.renrora.api.Http;

public class SearchListActivity extends RenroraListActivity {
	protected EditText etQuery;
	protected LinearLayout llSearchTab;
	protected TableLayout tlSearchBtns;
	protected View mVwHeader;
	/**
	 * Starts as "" and is never left null, so the length checks below always work.
	 */
	private String query = "";
		
	public SearchListActivity(){
		iMainLayout = R.layout.search_tab;	
		mIntItemsList = R.id.lvSearchItems;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			query = bundle.getString("query");
			// Null and empty extras both become "", which skips the automatic search.
			if ( query == null || query.equals("")) {
				query = "";
			
			} else {
				Log.d("RenroraListActivity", "query to load:  "+query);
				etQuery.setText(query);
			}
		}
		
		etQuery.setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The event is forwarded to the field before focus is requested and the button row
				// shown; returning true consumes the touch.
				v.onTouchEvent(event);
				v.requestFocus();
				tlSearchBtns.setVisibility(View.VISIBLE);
				
				return true;
			}});

			etQuery.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Only the key-down of Enter submits, so one press runs one search while the
			    // key-up goes to other listeners.
			    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
			            (keyCode == KeyEvent.KEYCODE_ENTER)) {
			    	onBtnSubmitClicked( v);
			    	return true; // consume.
			    }
			    return false; // pass on to other listeners.
			}
			});		

		
		if (!isPremium) {
		}
		
		if (query.length()>0) {
			Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.search_message), query), Toast.LENGTH_SHORT).show();
			Http http = getRequest();
			// task id 1: items index
			new BackgroundTask().execute(1, http);
		}
		
		updateMessagebar();
	}

	public void updateMessagebar(){
		tvMessageBar.setText( getResources().getString(R.string.search_results));
	}
	
	
	/**
	 * Builds a GET to /api/items.xml on the current service's host. It sends locale, q, page taken
	 * from currentPageItems (e.g. 1 after a submit) and per_page from resources.
	 */
	public Http getRequest() {
		Bundle params = new Bundle();
		addLocale(params);
		params.putString("q", query);
		params.putString("page", String.valueOf(currentPageItems));
		params.putString("per_page", getResources().getString(R.string.per_page));
		Http http = new Http("GET", "http://"+this.renrora.getCurrentService().getHost() +"/api/items.xml", params, null);
		return  http;
	}
	
	
	public void uiMapping() {
		super.uiMapping();
		this.etQuery = (EditText) findViewById(R.id.etSearchQuery);
		Log.d("RenroraListActivity","etQuery = "+ etQuery);
		this.llSearchTab = (LinearLayout) findViewById(R.id.llSearchTab);
		this.tlSearchBtns = (TableLayout) findViewById(R.id.tlSearchBtns);	
	}

	public void onBtnSubmitClicked(View view) {
		if (etQuery != null) {
			query = etQuery.getText().toString();
		}
		Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.search_message), query), Toast.LENGTH_SHORT).show();
		// Old results are cleared and the adapter notified before the new request, so stale rows
		// disappear at once.
		items.clear();
		itemAdapter.notifyDataSetChanged();
		// Must be reset before getRequest, which reads currentPageItems into the page parameter.
		currentPageItems = 1;
		
		Http http = getRequest();		
		new BackgroundTask().execute(1, http);
		onItemsIndexLoading();
		
		ActivityHelper.closeKeyboard(this, view);

		/* save query */
		SharedPreferences prefs = getSharedPreferences(
                "searchPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("query", query);
        // commit writes the saved query synchronously.
        editor.commit();
        
		closeInput(view);
	}
	
	public void onBtnCancelClicked(View view) {
		Log.d("RenroraListActivity","onBtnCancelClicked");
		closeInput(view);
		
	}
	
	public void closeInput(View view) {
		// Hiding the button row and the keyboard together undoes what the field's touch listener
		// showed.
		tlSearchBtns.setVisibility(View.GONE);
		ActivityHelper.closeKeyboard(this, view);
	}

	@Override
	public void updateRenroraTabItems() {	
		// Shares this screen's items list with the tab activity.
		RenroraTabActivity.searchItems = items;		
	}
	

}
