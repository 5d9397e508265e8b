/*
 * Shows one direct-message conversation with the user whose id arrives as the "user_id" extra,
 * with an optional parcelable "user" for the user bar. Each onStart shows the loader and requests
 * the conversation, and postExecuteDmsIndex fills the shared dms list and scrolls to its end. The
 * other postExecute handlers apply server replies. A created message is appended, a deleted one is
 * removed, and a deleted conversation closes the screen. Follow and block results are also passed
 * on to the user bar. displayDm appends a notified message in place when it belongs to this
 * conversation.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.User;

import java.util.ArrayList;
import java.util.Collections;

public class DmsActivity extends RenroraListActivity {
	public static String TAG = "DmsActivity";

	protected String withUserId;
	
	protected UserbarPartial userbar;
	
	protected TableLayout tlDmsBtns;
	protected EditText etDmsBody;
	protected Button btnDmsDestroyConv;
	protected Dm dmCurrent;
	
	/**
	 * Set in the constructor, so the inherited fields already hold this layout, list id and chat
	 * mode when onCreate runs.
	 */
	public DmsActivity() {
		iMainLayout = R.layout.dms;
		mIntDmsList = R.id.llDmsListView;
		blChatMode = true;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tlDmsBtns = (TableLayout) this.findViewById(R.id.tlDmsBtns);
		etDmsBody = (EditText) this.findViewById(R.id.etDmsBody);
		btnDmsDestroyConv = (Button) vMessageBar.findViewById(R.id.btnMessageBarDmsDestroyConv);
		
		// Show the send/cancel buttons when the message field is touched
		etDmsBody.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
			    // Returning true below consumes the touch, so the field is handed the event and
			    // focus by hand before the buttons appear.
			    v.onTouchEvent(event);
			    v.requestFocus();
			    Log.i("setOnTouchListener","setOnTouchListener");
			    tlDmsBtns.setVisibility(View.VISIBLE);
			    return true;
			}
		});

		
		Intent intent = getIntent();
		Bundle pBundle= intent.getExtras();
		
		// The extras bundle must exist, since it is read without a null check; a missing "user"
		// only leaves displayedUser null.
		displayedUser = pBundle.getParcelable("user");
		
		withUserId = pBundle.getString("user_id");
		
		// Without a user yet, the bar shows an empty User; postExecuteDmsIndex fills it in from
		// the loaded messages.
		if (displayedUser!=null) {
			userbar = new UserbarPartial(this, displayedUser);
			this.updateMessagebar();
		} else {
			userbar = new UserbarPartial(this, new User());
		}
		userbar.display();
	}
	
	public void onStart() {
		super.onStart();
		
		// Runs on every return to the screen, so the conversation reloads each time and the input
		// buttons start hidden.
		tlDmsBtns.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
		this.taskDmsIndexWith(withUserId);
	}
	
	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
	}
	
	public void displayDialogIfOk() {
		
	}
	
	public void updateMessagebar() {
		tvMessageBar.setText(Html.fromHtml("Messages"));
		btnDmsDestroyConv.setVisibility(View.VISIBLE);
	}
	
	public void onBtnDmsDestroyConvClicked(View v) {
		if (displayedUser!=null) {
			this.taskDmsDestroyConv(displayedUser.getId());
		}
	}
	
	public void onBtnSubmitClicked(View v) {
	    Log.i(TAG,"onBtnSubmitClicked");
	    //On récupère le message ici
	    String body = etDmsBody.getText().toString();
		Bundle params = new Bundle();
		addLocale(params);
		params.putString("to_user_id", withUserId);
		params.putString("body",body);
		
		// Must come after reading the body, since it clears the field.
		this.closeInput(v);
		
		// Needs a logged-in current user for the auth value.
		Http http = new Http("POST", "https://www.chatapp.example/api/dms.xml", params, renrora.getCurrentUser().getAuth());
		new BackgroundTask().execute(41, http);
		
		Toast t = Toast.makeText(getBaseContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		t.show();
	}
	
	public void onBtnCancelClicked(View v) {
		Log.i(TAG, "onBtnCancelClicked");
		this.closeInput(v);
	}
	
	public void onBtnDmDestroyClicked(View v) {
		Log.i(TAG, "onBtnDmDestroyClicked");
		// The tag is the Dm that DmAdapter put on this row's delete button; only the latest
		// clicked one is kept for the reply.
		dmCurrent = (Dm) v.getTag();
		this.taskDmsDestroy(dmCurrent);
	}
	
	public void closeInput(View v) {
		etDmsBody.setText("");
		dmsListView.requestFocus ();
		tlDmsBtns.setVisibility(View.GONE);
		ActivityHelper.closeKeyboard(this, v); 
	}
	
	public void postExecuteDmsIndex(RenroraResponse wresponse) {
		Log.i(TAG, "postExecuteDmsIndex");
		rlLoading.setVisibility(View.GONE);
		ArrayList<Dm> dms = wresponse.getDms();
		if (dms!=null && dms.size()>0) {
			// reverse order of date
			Collections.reverse(dms);
			
			// Page 1 replaces the list, e.g. after refresh; any later page is appended after the
			// messages already shown.
			if (this.currentPageDms==1) {
				this.dms.clear();
			}
			this.dms.addAll(dms);
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_dms), Toast.LENGTH_LONG).show();
		}
		
		dmAdapter.notifyDataSetChanged();
		// Registered after each load, matching the long-clickable rows set by DmAdapter.
		registerForContextMenu(dmsListView);
		
		//Scrolls to bottom
		dmsListView.setSelection(dms.size());
		
		//Fix displayedUser (to show login of user in title)
		if (displayedUser==null && dms.size()>0) {
			// When several messages match, the last one's author is kept. Any exception here, such
			// as when no author id equals withUserId and displayedUser stays null, is caught and
			// printed, leaving the loaded list shown.
			try {
				// the other person of the conversation: the author whose id is user_id
				for (Dm dm : this.dms) if (withUserId.equals(dm.getUserId())) displayedUser = dm.getUser();
				userbar.setUser(displayedUser);
				userbar.display();
				tvMessageBar.setText(Html.fromHtml(String.format(getResources().getString(R.string.discussion_with), displayedUser.getLogin())));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void postExecuteDmsCreate(RenroraResponse wresponse) {
		//Check errors
		String errorMessage = wresponse.getErrorsMessagesString();
		// An empty error string means success; otherwise the server's messages are shown as they
		// are.
		if (errorMessage.equals("")) {
			//dmCreated
			Dm dmCreated = wresponse.getFirstDm();
			if (dmCreated!=null) {
				Log.d(TAG, "DM :"+dmCreated.toString());
				dms.add(dmCreated);
				dmAdapter.notifyDataSetChanged();
				
				Toast t = Toast.makeText(getBaseContext(), getResources().getString(R.string.dm_created), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.show();

				//Scrolls to bottom
				dmsListView.setSelection(dms.size());
			} else {
				Log.i(TAG,"dmCreated is null !");
				Toast.makeText(getBaseContext(), getResources().getString(R.string.dm_create_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	public boolean postExecuteDmsDestroy(RenroraResponse wresponse) {
		boolean success = super.postExecuteDmsDestroy(wresponse);
		if (success) {
			if (dmCurrent!=null) {
				// The tag held the same object the adapter took from this list, so remove(Object)
				// matches it.
				dms.remove(dmCurrent);
				dmAdapter.notifyDataSetChanged();
			}
		}
		return success;
	}
	
	public boolean postExecuteDmsDestroyConv(RenroraResponse wresponse) {
		boolean success = super.postExecuteDmsDestroyConv(wresponse);
		if (success) {
			// A deleted conversation has nothing left to show, so the screen closes.
			finish();
		}
		return success;
	}
	
	public boolean postExecuteFollowsCreate(RenroraResponse wresponse) {
		boolean success = super.postExecuteFollowsCreate(wresponse);
		// The parent handles the reply first; the user bar then updates from the result.
		userbar.postExecuteFollowsCreate(success);
		return success;
	}
	
	public boolean postExecuteFollowsDestroy(RenroraResponse wresponse) {
		boolean success = super.postExecuteFollowsDestroy(wresponse);
		userbar.postExecuteFollowsDestroy(success);
		return success;
	}
	
	public boolean postExecuteUsersBlockCreate(RenroraResponse wresponse) {
		boolean success = super.postExecuteUsersBlockCreate(wresponse);
		userbar.postExecuteUsersBlockCreate(success);
		
		return success;
	}
	
	public boolean postExecuteUsersBlockDestroy(RenroraResponse wresponse) {
		boolean success = super.postExecuteUsersBlockDestroy(wresponse);
		userbar.postExecuteUsersBlockDestroy(success);

		return success;
	}
	
	// Reload the conversation from the first page
	public void refresh() {
		// Does nothing until a conversation user is known.
		if (withUserId!=null) {
			currentPageDms = 1;
			
			dms.clear();
			dmAdapter.notifyDataSetChanged();
			rlLoading.setVisibility(View.VISIBLE);
			taskDmsIndexWith(withUserId);
		}
	}

	/**
	 * Display the dm when coming from a notification
	 * @param context
	 * @param intent
	 */
	public void displayDm(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle!=null) {
			String dmId = bundle.getString("dm_id");
			
			String userId = bundle.getString("user_id");
			
			// Only a notification with a dm_id for this same conversation is appended here, e.g.
			// withUserId "42" and user_id "42"; anything else goes to the parent's displayDm.
			if (dmId!=null && this.withUserId!=null && this.withUserId.equals(userId)) {
				String userLogin = bundle.getString("user_login");
				String body = bundle.getString("body");
				String userAvatarMedium = bundle.getString("user_avatar_medium");
				String createdAt = bundle.getString("created_at");
				
				Dm newDm = new Dm();
				newDm.setUserId(userId);
				newDm.setUserLogin(userLogin);
				newDm.setUserAvatarMediumUrl(userAvatarMedium);
				newDm.setBody(body);
				newDm.setCreatedAt(createdAt);
				
				dms.add(newDm);
				dmAdapter.notifyDataSetChanged();
				
				//Scrolls to bottom
				dmsListView.setSelection(dms.size());
				
				RenroraApplication waluuapp = (RenroraApplication) context.getApplicationContext();
				debug("DmsActivity.displayDm() waluuapp.addDmDisplayed(dmId)");
				// The id is recorded twice: as "dms_" plus the id in storage, and in the
				// application's displayed list.
				ActivityHelper.storeTextOnSD(context, "wcommon", "displayed_notif", "dms_"+dmId);
				waluuapp.addDmDisplayed(dmId);
			} else {
				debug("User_id not match !");
				super.displayDm(context, intent);
			}
		}
	}
}
