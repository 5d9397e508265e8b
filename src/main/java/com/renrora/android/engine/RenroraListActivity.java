/*
 * Builds the frame shared by the list screens. It adds a message bar header, places a hidden
 * loading view before the main list, adds load-more footers, and creates one adapter per kind of
 * row, bound only to the lists the subclass layout has. Subclasses fill the empty hooks to add
 * bars and to publish their items. Each index result is appended by appendPage, which hides the
 * loading view, reports an empty page and updates the adapter. Paging raises the page counter and
 * asks again, while refresh resets the counter and empties the list first.
 */
package com.renrora.android.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.Promo;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * Base of the list screens. The subclass constructor sets the ids of its lists (mInt*List, 0 when
 * the screen has no such list); onCreate finds them, puts the message bar on top of the first one
 * with the loading view just above it, and binds each list to its adapter.
 */
public class RenroraListActivity extends RenroraActivity {

	/**
	 * Must be set by the subclass constructor, before onCreate; 0 matches no view, so that list
	 * stays null and is skipped below.
	 */
	protected int mIntItemsList, mIntDmsList, mIntNoticesList, mIntMentionsList, mIntUsersList;
	/**
	 * Passed to DmAdapter when onCreate builds it, so it must be set before then.
	 */
	protected boolean blChatMode = false;
	/**
	 * Read by setFilterMessage to choose the filter label in the message bar.
	 */
	protected boolean blFilterCurrentService = false;

	protected View vMessageBar, vRefresh, vPromoBar, vRenroraStars, vLoadMoreItems, vLoadMoreUsers;
	protected TextView tvMessageBar, tvMBFilter;
	protected RelativeLayout rlLoading, rlMBFilter;
	protected Button btnLoadMoreItems, btnLoadMoreUsers;
	protected ProgressBar pbLoadMoreItems, pbLoadMoreUsers;

	protected ArrayList<Item> items = new ArrayList<Item>();
	protected ArrayList<Notice> mentions = new ArrayList<Notice>();
	protected ArrayList<User> users = new ArrayList<User>();

	protected ListView itemsListView, dmsListView, lvNotices, lvMentions, usersListView;
	protected ItemAdapter itemAdapter;
	protected DmAdapter dmAdapter;
	protected NoticeAdapter noticeAdapter, mentionAdapter;
	protected UserAdapter userAdapter;

	/**
	 * Pages start at 1: refresh resets the counter to 1 and load more adds one.
	 */
	protected int currentPageItems = 1;
	protected int currentPageDms = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		vMessageBar = View.inflate(this, R.layout.message_bar, null);
		tvMessageBar = (TextView) vMessageBar.findViewById(R.id.tvMessageBar);
		rlMBFilter = (RelativeLayout) vMessageBar.findViewById(R.id.rlMBFilter);
		tvMBFilter = (TextView) vMessageBar.findViewById(R.id.tvMBFilter);

		vRefresh = newRefresh();
		vPromoBar = View.inflate(this, R.layout.promo_bar, null);
		vRenroraStars = View.inflate(this, R.layout.waluustars, null);
		rlLoading = (RelativeLayout) View.inflate(this, R.layout.loading, null);

		vLoadMoreItems = View.inflate(this, R.layout.loadmore, null);
		btnLoadMoreItems = (Button) vLoadMoreItems.findViewById(R.id.btn_loadmore);
		pbLoadMoreItems = (ProgressBar) vLoadMoreItems.findViewById(R.id.pb_loading_more);
		vLoadMoreUsers = View.inflate(this, R.layout.loadmore, null);
		btnLoadMoreUsers = (Button) vLoadMoreUsers.findViewById(R.id.btn_loadmore);
		pbLoadMoreUsers = (ProgressBar) vLoadMoreUsers.findViewById(R.id.pb_loading_more);
		// The users footer starts hidden, while the items footer is left visible.
		vLoadMoreUsers.setVisibility(View.GONE);

		itemsListView = (ListView) findViewById(mIntItemsList);
		dmsListView = (ListView) findViewById(mIntDmsList);
		lvNotices = (ListView) findViewById(mIntNoticesList);
		lvMentions = (ListView) findViewById(mIntMentionsList);
		usersListView = (ListView) findViewById(mIntUsersList);

		// The loading view is shown and hidden by hand (not an empty view), so the list and its
		// headers stay laid out while a page loads.
		ListView lvMain = itemsListView != null ? itemsListView : dmsListView != null ? dmsListView : lvNotices != null ? lvNotices : usersListView;
		lvMain.addHeaderView(vMessageBar);
		ViewGroup parent = (ViewGroup) lvMain.getParent();
		// Inserted at the main list's index, which pushes the list down, so the loading view sits
		// just above it in the same parent.
		parent.addView(rlLoading, parent.indexOfChild(lvMain));
		rlLoading.setVisibility(View.GONE);

		// These hooks run after the message bar header is added, so any header they add goes below
		// it.
		addRefreshIfDesired();
		addRenroraStarsIfDesired();
		addPromoBarIfDesired();

		LayoutInflater inflater = getLayoutInflater();
		// All five adapters are built even for lists the layout lacks; dms and notices are lists
		// inherited from the parent class.
		itemAdapter = new ItemAdapter(this, R.layout.item_row, items, getImageLoader(), renrora);
		itemAdapter.setInflater(inflater);
		dmAdapter = new DmAdapter(this, R.layout.dm_row, dms, renrora, blChatMode, this);
		dmAdapter.setInflater(inflater);
		noticeAdapter = new NoticeAdapter(this, R.layout.notice_row, notices, renrora, this);
		noticeAdapter.setInflater(inflater);
		mentionAdapter = new NoticeAdapter(this, R.layout.notice_row, mentions, renrora, this);
		mentionAdapter.setInflater(inflater);
		// Only the user search screen builds its user adapter with the flag set to true.
		userAdapter = new UserAdapter(this, R.layout.user_row, users, renrora, this instanceof SearchUsersListActivity);
		userAdapter.setInflater(inflater);

		if (itemsListView != null) {
			// Footers are added before setAdapter, which older ListView versions require.
			itemsListView.addFooterView(vLoadMoreItems);
			itemsListView.setAdapter(itemAdapter);
		}
		if (dmsListView != null) dmsListView.setAdapter(dmAdapter);
		if (lvNotices != null) lvNotices.setAdapter(noticeAdapter);
		if (lvMentions != null) lvMentions.setAdapter(mentionAdapter);
		if (usersListView != null) {
			usersListView.addFooterView(vLoadMoreUsers);
			usersListView.setAdapter(userAdapter);
		}
	}

	/** A refresh header whose button calls refresh(): one per list, as a view has one parent. */
	protected View newRefresh() {
		View v = View.inflate(this, R.layout.refresh, null);
		v.findViewById(R.id.btnMBRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		return v;
	}

	/*
	 * Hooks of the subclasses
	 */

	/** Shares the items list with the tab activity (topItems, myItems...). */
	public void updateRenroraTabItems() {
	}

	public void addRenroraStarsIfDesired() {
	}

	public void addPromoBarIfDesired() {
	}

	public void addRefreshIfDesired() {
	}

	public ArrayList<Item> getItems(RenroraResponse response) {
		return response.getItems();
	}

	public void setFilterMessage() {
		// The label follows blFilterCurrentService, so callers set the flag before calling this.
		tvMBFilter.setText(getString(blFilterCurrentService ? R.string.filtered : R.string.filter));
	}

	/*
	 * Events
	 */

	@Override
	public void refresh() {
		if (itemsListView != null) {
			// The page goes back to 1 and the list is emptied before the request, so old rows
			// disappear at once and the first page is appended to an empty list.
			currentPageItems = 1;
			items.clear();
			itemAdapter.notifyDataSetChanged();
			taskItemsIndex();
		}
	}

	public void onBtnLoadMoreClicked(View v) {
		// The counter is raised before the request, and an empty page leaves it raised, so the
		// next click asks for the page after that.
		currentPageItems++;
		taskItemsIndex();
	}

	/** android:onClick of item_row's btnVotesCreate, which ItemAdapter tags with its Item. */
	public void onBtnVotesCreateClicked(View v) {
		// The item comes from the button's tag.
		taskVotesCreate((Item) v.getTag());
	}

	@Override
	public void onItemsIndexLoading() {
		// An empty list gets the full loading view; otherwise only the spinner in the load-more
		// footer shows, so the rows stay visible.
		rlLoading.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
		pbLoadMoreItems.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/*
	 * Results
	 */

	/** Appends a page to a list; an empty page is said in a Toast and the list is kept. */
	protected <T> boolean appendPage(ArrayList<T> list, ArrayList<T> page, ArrayAdapter<T> adapter, int emptyMessage) {
		// Hidden on every result, whether the page is empty or not.
		rlLoading.setVisibility(View.GONE);
		if (page.size() == 0) {
			Toast.makeText(this, getResources().getString(emptyMessage), Toast.LENGTH_SHORT).show();
		}
		list.addAll(page);
		adapter.notifyDataSetChanged();
		// True when the list holds anything after the append: an empty page after 20 rows still
		// gives true, while an empty first page gives false.
		return list.size() > 0;
	}

	@Override
	public void postExecuteItemsIndex(RenroraResponse response) {
		// The footer spinner stops before the page is appended.
		pbLoadMoreItems.setVisibility(View.GONE);
		appendPage(items, getItems(response), itemAdapter, R.string.item_index_0_retrieved);
		// Runs after every page so the tab's shared list matches what is shown; subclasses can
		// override getItems to pick which items of the response to use.
		updateRenroraTabItems();
	}

	@Override
	public void postExecuteDmsIndex(RenroraResponse response) {
		appendPage(dms, response.getDms(), dmAdapter, R.string.dms_index_0_retrieved);
	}

	@Override
	public void postExecuteNoticesIndex(RenroraResponse response) {
		appendPage(notices, response.getNotices(), noticeAdapter, R.string.notices_index_0_retrieved);
	}

	@Override
	public void postExecuteMentionsIndex(RenroraResponse response) {
		appendPage(mentions, response.getNotices(), mentionAdapter, R.string.mention_index_0_retrieved);
	}

	/** False when the list stays empty (UsersIndexListActivity then closes). */
	@Override
	public boolean postExecuteUsersIndex(RenroraResponse response) {
		// Unlike the other index results, this one returns the outcome of appendPage.
		return appendPage(users, response.getUsers(), userAdapter, R.string.user_index_0_found);
	}

	@Override
	public void postExecuteStarsIndex(RenroraResponse response) {
		// Stored in the static RenroraTabActivity.stars, then drawn by displayStars.
		RenroraTabActivity.stars = response.getStars();
		displayStars();
	}

	@Override
	public void postExecutePromosIndex(RenroraResponse response) {
		// Only the first promo is shown; with none, the bar is left as it was.
		if (response.getPromos().size() > 0) {
			Promo promo = response.getPromos().get(0);
			((TextView) vPromoBar.findViewById(R.id.tvPromoBarTitle)).setText(promo.getTitle());
			((TextView) vPromoBar.findViewById(R.id.tvPromoBarSubTitle)).setText(promo.getSubtitle());
			ImageView ivAvatar = (ImageView) vPromoBar.findViewById(R.id.ivPromoBarAvatar);
			ivAvatar.setTag(promo.getAvatarUrl());
			getImageLoader().DisplayImage(promo.getAvatarUrl(), ivAvatar);
			View bar = vPromoBar.findViewById(R.id.rlPromoBar);
			// The bar is tagged with the promo link and then made visible.
			bar.setTag(promo.getLink());
			bar.setVisibility(View.VISIBLE);
		}
	}
}
