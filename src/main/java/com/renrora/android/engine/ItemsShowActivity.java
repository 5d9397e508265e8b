/*
 * Shows one item with its comments in a single list whose header, which cannot be selected, holds
 * the item, its counters and the comment box. onCreate picks the source. An "item_id" extra
 * fetches the item from the server, and postExecuteItemsShow then displays it and asks for its
 * comments. Otherwise a valid position into a tab list shows that item at once and fetches its
 * comments. Server results come back through the postExecute* overrides, which update the item,
 * refill the shared comments list and its adapter, or open the shop. Long pressing the header
 * opens a menu whose entries depend on whether the current user wrote the item.
 */
package com.renrora.android.engine;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrora.api.Http;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * Screen of one item and its comments. Opened with "item_id" it loads the item from the server;
 * opened from a list row with "item_position" and "context_class_name" it shows that row's item
 * from the list that RenroraTabActivity keeps for the screen it came from.
 * Long press on the item: the item_context_menu actions.
 */
public class ItemsShowActivity extends RenroraActivity {
	public static final String TAG = "ItemsShowActivity";

	/**
	 * Null until a list item or a server result is shown; the button and menu handlers expect it
	 * to be set.
	 */
	protected Item item;
	/**
	 * Shared with commentAdapter: it is cleared and refilled, never replaced, so the adapter keeps
	 * seeing the same list.
	 */
	protected ArrayList<Comment> comments = new ArrayList<Comment>();
	protected CommentAdapter commentAdapter;

	protected ListView lvComments;
	protected View vHeader;
	protected TextView tvTitle, tvTeaser, tvLogin, tvCommentsCount, tvVoteForValue, tvJadoreValue;
	protected ImageView ivImage;
	protected EditText etCommentBody;

	public ItemsShowActivity() {
		// Set in the constructor because super.onCreate needs it: the findViewById calls in
		// onCreate only find the comments list once that layout is in place.
		iMainLayout = R.layout.items_show;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated without a parent because addHeaderView attaches it to the list.
		vHeader = getLayoutInflater().inflate(R.layout.items_show_header, null);
		tvTitle = (TextView) vHeader.findViewById(R.id.tvItemsShowTitle);
		tvTeaser = (TextView) vHeader.findViewById(R.id.tvItemsShowTeaser);
		ivImage = (ImageView) vHeader.findViewById(R.id.ivItemsShowImage);
		tvLogin = (TextView) vHeader.findViewById(R.id.itemLogin);
		tvVoteForValue = (TextView) vHeader.findViewById(R.id.tvVoteForValue);
		tvJadoreValue = (TextView) vHeader.findViewById(R.id.tvJadoreValue);
		tvCommentsCount = (TextView) vHeader.findViewById(R.id.tvItemsShowCommentsCount);
		etCommentBody = (EditText) vHeader.findViewById(R.id.etItemsShowCommentBody);

		lvComments = (ListView) findViewById(R.id.lvItemsShowComments);
		// The header is added before setAdapter, and passing false for isSelectable keeps a tap on
		// the item area from counting as a row click.
		lvComments.addHeaderView(vHeader, null, false);
		commentAdapter = new CommentAdapter(this, comments);
		lvComments.setAdapter(commentAdapter);
		// Only the header is registered, so long pressing a comment row opens no menu.
		registerForContextMenu(vHeader);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String itemId = bundle.getString("item_id");
			// Looked up even when item_id is present, but only used on the fallback branch.
			ArrayList<Item> list = getTabItems(bundle.getString("context_class_name"));
			// The default of -1 fails the range check below, so a missing position shows nothing
			// and loads nothing.
			int position = bundle.getInt("item_position", -1);
			// item_id wins when both an id and a list position are sent.
			if (itemId != null) {
				taskItemsShow(itemId);
			}
			else if (list != null && position >= 0 && position < list.size()) {
				item = list.get(position);
				displayItem();
				taskCommentsIndex(item);
			}
		}
	}

	/** The list that RenroraTabActivity keeps for a screen, from its class name ("class com...TopListActivity"). */
	public static ArrayList<Item> getTabItems(String contextClassName) {
		if (contextClassName == null) return null;
		// Keeps what follows the last dot: "class com.renrora.android.engine.TopListActivity"
		// gives "TopListActivity", and a name without dots is kept whole.
		String name = contextClassName.substring(contextClassName.lastIndexOf('.') + 1);
		if (name.equals("TopListActivity")) return RenroraTabActivity.topItems;
		if (name.equals("FriendsListActivity")) return RenroraTabActivity.friendsItems;
		if (name.equals("SearchListActivity")) return RenroraTabActivity.searchItems;
		if (name.equals("UsersShowListActivity")) return RenroraTabActivity.userItems;
		if (name.equals("ParametersActivity")) return RenroraTabActivity.myItems;
		// An unknown screen gives null, which onCreate treats as no list.
		return null;
	}

	protected void taskItemsShow(String itemId) {
		// Nothing is sent when checkConnexion fails.
		if (checkConnexion()) {
			Bundle params = new Bundle();
			addLocale(params);
			Http http = new Http("GET", "http://www.social-app.example" + Renrora.getUriItem(itemId), params, null);
			new BackgroundTask().execute(2, http);
		}
	}

	public void displayItem() {
		String title = item.getTitle();
		String body = item.getBody();
		// An item with only a body shows that body as its title and hides the teaser: title ""
		// with body "Hello" gives the title "Hello" and no teaser.
		if (title.length() == 0 && body.length() > 0) {
			title = body;
			body = "";
		}
		tvTitle.setText(title);
		tvTeaser.setText(body);
		tvTeaser.setVisibility(body.length() > 0 ? View.VISIBLE : View.GONE);

		// The image view is only made visible when there is a URL to load.
		String imageUrl = item.getImageMediumUrl();
		if (imageUrl.length() > 0) {
			ivImage.setVisibility(View.VISIBLE);
			ivImage.setTag(imageUrl);
			getImageLoader().DisplayImage(imageUrl, ivImage);
		}

		// displayedUser is inherited and is also read by the context menu to choose the follow,
		// block and flag entries.
		displayedUser = item.getUser();
		tvLogin.setText(displayedUser != null ? displayedUser.getLogin() : "");
		tvVoteForValue.setText(item.getVoteForCount());
		tvJadoreValue.setText(String.valueOf(item.getJadoresInt()));
	}

	public void displayCommentsCount() {
		int count = comments.size();
		// Zero has its own string; any other count goes through ActivityHelper.pluralize with the
		// singular and plural strings.
		tvCommentsCount.setText(count == 0 ? getString(R.string.is_0_comment)
				: ActivityHelper.pluralize(count, getString(R.string.is_comment), getString(R.string.is_comments)));
	}

	@Override
	public void refresh() {
		// Reloads the item by id, and a successful reload also reloads the comments; before an
		// item is shown this does nothing.
		if (item != null) taskItemsShow(item.getId());
	}

	/*
	 * Events
	 */

	public void onBtnVoteForClicked(View v) {
		// Also reached from the context menu with a null view, which this method never reads.
		currentVote = "1";
		taskVotesCreate(item);
	}

	public void onBtnJadoreClicked(View v) {
		taskJadoresCreate(item.getId());
	}

	public void onBtnShareClicked(View v) {
		authorizeAndPublishOnFacbook(item);
	}

	public void onBtnFlagsCreateItemClicked(View v) {
		taskFlagsItemCreate(item);
	}

	public void onBtnCommentsCreateClicked(View v) {
		// Trimmed, so a body made only of spaces sends nothing and leaves the keyboard open.
		String body = etCommentBody.getText().toString().trim();
		if (body.length() > 0) {
			ActivityHelper.closeKeyboard(this, v);
			taskCommentsCreate(item, body);
		}
	}

	/** btnCommentsDestroy of a comment_row, tagged with its Comment. */
	public void onBtnCommentsDestroyClicked(View v) {
		// The comment comes from the button tag set in CommentAdapter.getView.
		taskCommentsDestroy((Comment) v.getTag());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Before an item is loaded no entries are added, so the menu stays empty.
		if (item == null) return;
		getMenuInflater().inflate(R.menu.item_context_menu, menu);
		menu.setHeaderTitle(getString(R.string.item_context_menu));
		User me = renrora.getCurrentUser();
		String authorId = displayedUser != null ? displayedUser.getId() : "";
		// When mine is true only the delete entry is shown among those set here and every follow,
		// block and user flag entry is hidden; entries not named here keep the menu file's
		// visibility.
		boolean mine = authorId.equals(me.getId());
		boolean following = me.isFollowing(authorId), blocked = me.hasBlocked(authorId);
		menu.findItem(R.id.cm_items_destroy).setVisible(mine);
		menu.findItem(R.id.cm_follows_create).setVisible(!mine && !following);
		menu.findItem(R.id.cm_follows_destroy).setVisible(!mine && following);
		menu.findItem(R.id.cm_users_block_create).setVisible(!mine && !blocked);
		menu.findItem(R.id.cm_users_block_destroy).setVisible(!mine && blocked);
		menu.findItem(R.id.cm_flags_user_create).setVisible(!mine);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// Null here when the item has no user, and passed as is to the follow, block and flag
		// tasks.
		String authorId = displayedUser != null ? displayedUser.getId() : null;
		// onBtnVoteForClicked ignores its view, so null is passed.
		if (id == R.id.cm_votes_create_for) onBtnVoteForClicked(null);
		else if (id == R.id.cm_comments_create) dialogCommentsCreate(item);
		else if (id == R.id.cm_share) authorizeAndPublishOnFacbook(item);
		else if (id == R.id.cm_copy) ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(item.getTitle() + " " + item.getBody());
		else if (id == R.id.cm_flags_item_create) taskFlagsItemCreate(item);
		else if (id == R.id.cm_items_destroy) taskItemsDestroy(item);
		else if (id == R.id.cm_follows_create) taskFollowsCreate(authorId);
		else if (id == R.id.cm_follows_destroy) taskFollowsDestroy(authorId);
		else if (id == R.id.cm_users_block_create) taskUsersBlockCreate(authorId);
		else if (id == R.id.cm_users_block_destroy) taskUsersBlockDestroy(authorId);
		else if (id == R.id.cm_flags_user_create) taskFlagsUserCreate(authorId);
		else if (id == R.id.cm_refresh) refresh();
		else return super.onContextItemSelected(menuItem);
		// A handled id returns true to stop further dispatch; any other id goes to the parent.
		return true;
	}

	/*
	 * Results
	 */

	@Override
	public boolean postExecuteItemsShow(RenroraResponse response) {
		// Success needs both the parent's check and a first item in the response.
		boolean result = super.postExecuteItemsShow(response) && response.getFirstItem() != null;
		if (result) {
			item = response.getFirstItem();
			displayItem();
			taskCommentsIndex(item);
		}
		else if (item == null) {
			// A failed first load leaves nothing to show, so the screen closes; a failed refresh
			// keeps the item already on screen.
			finish();
		}
		return result;
	}

	@Override
	public void postExecuteCommentsIndex(RenroraResponse response) {
		// Replaces rather than appends, since each call receives the whole comment list.
		comments.clear();
		comments.addAll(response.getComments());
		commentAdapter.notifyDataSetChanged();
		displayCommentsCount();
	}

	@Override
	public void postExecuteCommentsCreate(RenroraResponse response) {
		super.postExecuteCommentsCreate(response);
		// An empty error string marks success: the box is cleared and the comments are reloaded so
		// the new one appears with the server's data.
		if (response.getErrorsMessagesString().equals("")) {
			etCommentBody.setText("");
			taskCommentsIndex(item);
		}
	}

	@Override
	public void postExecuteCommentsDestroy(RenroraResponse response) {
		super.postExecuteCommentsDestroy(response);
		if (response.getErrorsMessagesString().equals("")) {
			// Drops the inherited commentCurrent from the list by equals, then updates the rows
			// and the count without a reload.
			comments.remove(commentCurrent);
			commentAdapter.notifyDataSetChanged();
			displayCommentsCount();
		}
	}

	@Override
	public boolean postExecuteVotesCreate(RenroraResponse response) {
		boolean result = super.postExecuteVotesCreate(response);
		// Only the vote count is taken from the returned item; the rest of the screen is left as
		// it is.
		if (result && response.getFirstItem() != null) {
			tvVoteForValue.setText(response.getFirstItem().getVoteForCount());
		}
		return result;
	}

	/** Too few credits: the shop opens for a jadore. */
	@Override
	public int postExecuteJadoresCreate(RenroraResponse response) {
		int result = super.postExecuteJadoresCreate(response);
		// A result of 2 opens the shop for the jadore product with the item id in the payload, and
		// its answer comes back under REQUEST_CODE_BUY.
		if (result == 2) {
			Intent intent = new Intent(this, ShopActivity.class);
			intent.putExtra(ShopActivity.PRODUCT_ID, ShopActivity.PRODUCT_JADORE);
			intent.putExtra(ShopActivity.PAYLOAD, "item_id=" + item.getId());
			startActivityForResult(intent, REQUEST_CODE_BUY);
		}
		else if (result == 1) {
			// On success the count is raised locally instead of reloaded: 4 becomes "5" in the
			// item and on screen.
			item.set("jadores_count", String.valueOf(item.getJadoresInt() + 1));
			tvJadoreValue.setText(String.valueOf(item.getJadoresInt()));
		}
		return result;
	}

	@Override
	public void postExecuteItemsDestroy(RenroraResponse response) {
		super.postExecuteItemsDestroy(response);
		if (response.getErrorsMessagesString().equals("")) {
			// A deleted item leaves nothing to show, so the screen closes.
			closeActivity();
		}
	}

	/** The rows of the comments (comment_row); the author of a comment may delete it. */
	protected class CommentAdapter extends ArrayAdapter<Comment> {

		public CommentAdapter(Context context, ArrayList<Comment> comments) {
			// Backed by the activity's comments list, so changes to it appear after
			// notifyDataSetChanged.
			super(context, R.layout.comment_row, comments);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below, including the avatar and the button
			// visibility, is set again on each call.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.comment_row, parent, false);
			Comment comment = getItem(position);
			User user = comment.getUser();
			String unit = comment.getCreatedSinceValue();
			// Maps the unit code to a string: "j" to day, "h" to hour, "mn" to minute, anything
			// else to seconde. A number 3 with "h" shows "3" followed directly by the hour string,
			// with no space added.
			int unitRes = unit.equals("j") ? R.string.day : unit.equals("h") ? R.string.hour : unit.equals("mn") ? R.string.minute : R.string.seconde;

			((TextView) view.findViewById(R.id.commentUserLogin)).setText(user != null ? user.getLogin() : "");
			((TextView) view.findViewById(R.id.commentCreatedSince)).setText(comment.getCreatedSinceNumber() + getString(unitRes));
			((TextView) view.findViewById(R.id.commentBody)).setText(comment.getBody());

			ImageView ivAvatar = (ImageView) view.findViewById(R.id.commentUserAvatar);
			String avatarUrl = user != null ? user.getAvatarMediumUrl() : "";
			// The default avatar is set first, so a recycled row never shows the previous author's
			// picture while loading or when there is no URL.
			ivAvatar.setImageResource(R.drawable.default_avatar_64);
			if (avatarUrl.length() > 0) {
				ivAvatar.setTag(avatarUrl);
				getImageLoader().DisplayImage(avatarUrl, ivAvatar);
			}

			View btnDestroy = view.findViewById(R.id.btnCommentsDestroy);
			// This tag is read by onBtnCommentsDestroyClicked.
			btnDestroy.setTag(comment);
			// Delete is shown only on the current user's own comments; a comment with no user
			// never shows it.
			btnDestroy.setVisibility(user != null && user.getId().equals(renrora.getCurrentUser().getId()) ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
