package com.renrora.android.engine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.renrora.api.Http;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Item;

import java.util.ArrayList;

/**
 * Shows one user's items with a userbar for follow and block actions; needs a "user" parcelable in
 * the intent extras.
 */
public class UsersShowListActivity extends RenroraListActivity {
	public static final String TAG = "UsersShowListActivity";
	protected LinearLayout llUsersItems; // used for the advertising
	protected UserbarPartial userbar;

	public UsersShowListActivity() {

		this.iMainLayout = R.layout.users_show;
		this.mIntItemsList = R.id.lvUsersShowItems;
		this.iMenu = R.menu.item_context_menu;
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		llUsersItems = (LinearLayout) findViewById(R.id.UserItems);

		Intent intent =  getIntent();
		Bundle extras = intent.getExtras();

		String userId;
		// extras must not be null; launching without extras throws here.
		this.displayedUser = extras.getParcelable("user");
		if (displayedUser == null) {
			// NOTE : if we don't have our user we could retrieve it if we got the id
			userId = extras.getString("user_id");
			debug("userId", userId);
			debug("TODO retrieve user infos");
			// finish() does not stop onCreate, but the else branch is skipped, so no request is
			// started without a user.
			finish();
		}
		else {
			// displayedUser must be not null to define the assistant
			this.userbar = new UserbarPartial(this, displayedUser);
			this.userbar.display();
			updateMessagebar();
			// Lancement de la première recherche
			this.taskItemsIndex();
		}
	}

	public void updateMessagebar() {

		// We modify the text displayed in the message bar
		this.tvMessageBar.setText(Html.fromHtml(String.format(getResources().getString(R.string.mb_user_show), this.displayedUser.getLogin())));
		this.rlMBFilter.setVisibility(View.VISIBLE);
		this.setFilterMessage();
	}

	@Override
	// we will extract the Items for the std pager
	public ArrayList<Item> getItems(RenroraResponse wr) {
		return wr.getItems();
	}

	@Override
	public void onItemsIndexLoading() {
		super.onItemsIndexLoading();
		if (RenroraTabActivity.tracker != null)
				RenroraTabActivity.tracker.trackPageView("/" + appVersion + "/" + appName + "/user/" + displayedUser.getId() + "/items");
	}

	@Override
	public Http getRequest() {
		Http http = null;
		// make sure that we have well retrieved the user (not null)
		if (displayedUser != null) {
			String user_id = displayedUser.getId();
			Log.d("UsersShowListActivity", "user_id=" + user_id);


			// With the current-service filter the host is cleared and the request URL uses the
			// current service host; otherwise both point to the main host.
			if (blFilterCurrentService) {
				renrora.setHost(null);
			} else {
				renrora.setHost("www.social-host.example");
			}

			Bundle params = new Bundle();
			addLocale(params);
			params.putString("items", "true");
			// At the beginning we display first page, if an other page is asked currentPageItems is changed
			params.putString("page", String.valueOf(currentPageItems));
			params.putString("per_page", getResources().getString(R.string.per_page));

			// execute
			http = new Http("GET", "http://" + (blFilterCurrentService ? renrora.getCurrentService().getHost():"www.social-host.example") + Renrora.getUriUser(user_id), params, null);
		}
		return http;
	}

	@Override
	public void updateRenroraTabItems() {
		RenroraTabActivity.userItems = items;
	}

	@Override
	public void setLayoutAd() {
		// Ads are placed in the user items container.
		vgAd = llUsersItems;
	}

	@Override
	public Pub postExecuteTaskPub(String response) {
		Pub pub = super.postExecuteTaskPub(response);
		return pub;
	}

	@Override
	public boolean postExecuteFollowsCreate(RenroraResponse wR) {
		boolean success = super.postExecuteFollowsCreate(wR);
		userbar.postExecuteFollowsCreate(success);
		invalidateOptionsMenu();
		return success;
	}

	@Override
	public boolean postExecuteFollowsDestroy(RenroraResponse wR) {
		boolean success = super.postExecuteFollowsDestroy(wR);
		userbar.postExecuteFollowsDestroy(success);
		invalidateOptionsMenu();
		return success;
	}

	@Override
	public boolean postExecuteUsersBlockCreate(RenroraResponse wR) {
		boolean success = super.postExecuteUsersBlockCreate(wR);
		userbar.postExecuteUsersBlockCreate(success);
		invalidateOptionsMenu();
		return success;
	}

	@Override
	public boolean postExecuteUsersBlockDestroy(RenroraResponse wR) {
		boolean success = super.postExecuteUsersBlockDestroy(wR);
		userbar.postExecuteUsersBlockDestroy(success);
		invalidateOptionsMenu();
		return success;
	}

	@Override
	public void postExecuteItemsIndex(RenroraResponse wR) {
		super.postExecuteItemsIndex(wR);
		displayAd();
	}
    
    // onCreateOptionsMenu is called after onCreate and after each call to invalidateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Dereferences displayedUser; if onCreate finished early because the user was missing,
    	// this would throw if the menu is still built.
    	ActivityHelper.personalizeMenu(menu, renrora, displayedUser.getId(), 1);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The base handler is called only for ids not handled here.
        boolean returnValue = true;

        int itemId = item.getItemId();
		if (itemId == R.id.cm_follows_create) {
			this.taskFollowsCreate(this.displayedUser.getId()); 
		} else if (itemId == R.id.cm_follows_destroy) {
			this.taskFollowsDestroy(this.displayedUser.getId()); 
		} else if (itemId == R.id.cm_users_block_create) {
			this.taskUsersBlockCreate(this.displayedUser.getId());
		} else if (itemId == R.id.cm_users_block_destroy) {
			this.taskUsersBlockDestroy(this.displayedUser.getId());
		} else if (itemId == R.id.cm_flags_user_create) {
			this.taskFlagsUserCreate(this.displayedUser.getId());
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

	// "follow", "block" available in the userbar of users_show
	@Override
	public void btnUserbarClicked(View view) {
		displayDialogUserOptions();
	}
}
