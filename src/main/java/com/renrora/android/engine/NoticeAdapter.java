/*
 * Turns Notice objects into clickable list rows for the notices screen. getView inflates
 * notice_row through the inflater handed over by setInflater, so setInflater must run before the
 * first row is built. Child views are cached in a NoticeViewHolder kept as the row's tag. Each row
 * gets its elapsed-time text from getValue and an icon chosen from the notice's action string.
 * Every row reports clicks to the adapter itself, whose onClick reads the item id back from the
 * tag, opens ItemsShowActivity and closes the activity's notices dialog.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Notice;

import java.util.ArrayList;

public class NoticeAdapter extends ArrayAdapter<Notice> implements View.OnClickListener {

	/**
	 * Null until setInflater is called; getView dereferences it whenever no recycled row is passed
	 * in.
	 */
	private LayoutInflater mInflater;
	private boolean blChatMode = false;
	private Renrora renrora;
	private RenroraActivity renroraActivity;
	public ImageLoader imageLoader;
		
	/**
	 * Only this constructor sets renrora, which getView dereferences, so the three-argument form
	 * leaves it null and getView fails on any non-null item.
	 */
	public NoticeAdapter(Context c, int id,	ArrayList<Notice> items, Renrora _renrora, RenroraActivity _renroraActivity) {
		this(c, id, items);
		this.renrora = _renrora;
		this.renroraActivity = _renroraActivity;
	}	
	
	public NoticeAdapter(Context c, int id, ArrayList<Notice> items) {
		super(c, id, items);
	}
	
	public void setInflater(LayoutInflater inflater) {
		mInflater = inflater;
	}		
	
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View v = view;
        NoticeViewHolder holder;
	    
        if (v == null) {
			v = mInflater.inflate(R.layout.notice_row, null);
			v.setClickable(true);
			v.setOnClickListener(this);
			holder = new NoticeViewHolder();
			holder.tvCreatedAt = (TextView) v.findViewById(R.id.tvNoticeCreatedAt);
			holder.tvBody = (TextView) v.findViewById(R.id.tvNoticeBody);
			holder.ivIcone = (ImageView) v.findViewById(R.id.ivNoticeRowIcone);
			// The holder stored as the tag is what onClick casts back to find the row's item id.
			v.setTag(holder);
		} else {
			holder = (NoticeViewHolder) v.getTag();
		}
		
		Notice n = getItem(pos);
		if (n != null) {
			// Both calls discard their results, but still throw if renrora or its current user is
			// null.
			renrora.getCurrentUser().getId();
			renrora.getCurrentUser().getLogin();
			
			String body = n.getBody();
			// Written on every bind, so a recycled row that is clicked opens the item it currently
			// shows.
			holder.itemId = n.getItemId();
			
			// The number and the unit text are joined with no separator, e.g. number "3" with unit
			// code "h" gives "3" followed by the hour string.
			String createdSinceValue = getValue(n.getCreatedSinceValue());
			String createdSinceNumber = n.getCreatedSinceNumber();
			
			holder.tvCreatedAt.setText(createdSinceNumber + createdSinceValue);
			holder.tvBody.setText(body);
			// Exact string matches pick the icon, so a null action throws here.
			if (n.getAction().equals("comments_create")) {			
				holder.ivIcone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notice_comment_128));
			} else if (n.getAction().equals("jadores_create")) {			
				holder.ivIcone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notice_jadore_128));
			} else if (n.getAction().equals("comments_create_on_thread")) {			
				holder.ivIcone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notice_comment_thread_128));
			} else if (n.getAction().equals("follows_create")) {			
				holder.ivIcone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notice_follower_128));
			} else if (n.getAction().equals("pings_create")) {			
				holder.ivIcone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notice_ping_128));
			} else if (n.getAction().startsWith("votes_create")) {			
				holder.ivIcone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notice_vote_128));
			} else {
				holder.ivIcone.setImageDrawable(getContext().getResources().getDrawable(R.drawable.notice_item_128));
			}
		}
		return v;
	}	
	
	/**
	 * Maps the unit codes "j", "h", "mn" and "s" to localised day, hour, minute and second
	 * strings; any other code yields "", and a null code throws.
	 */
	public String getValue(String value) {

		String valueToReturn = "";

		if (value.equals("j")) {

			valueToReturn = getContext().getResources().getString(R.string.day);

		} else if (value.equals("h")) {

			valueToReturn = getContext().getResources().getString(R.string.hour);

		} else if (value.equals("mn")) {

			valueToReturn = getContext().getResources().getString(R.string.minute);

		} else if (value.equals("s")) {

			valueToReturn = getContext().getResources().getString(R.string.seconde);

		}
		return valueToReturn;
	}
	
	// OnClick List Row Item
	public void onClick(View view) {
		System.out.println("ONCLIK !!!");
		NoticeViewHolder holder = (NoticeViewHolder) view.getTag();
		String noticeId = holder.itemId;
		
		// A null or empty item id makes the click do nothing.
		if (noticeId != null && noticeId.length()>0) {
			Intent i = new Intent(view.getContext(), ItemsShowActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("item_id", holder.itemId);
			i.putExtras(bundle);
			// NEW_TASK lets startActivity work when the adapter's context is not an Activity;
			// CLEAR_TOP removes activities above an existing ItemsShowActivity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.getContext().startActivity(i);
	
			// The notices dialog is cancelled only after the item screen is launched, and only
			// when both the activity and its dialog exist.
			if (renroraActivity!= null && renroraActivity.dialogNotices != null )
				renroraActivity.dialogNotices.cancel();			
		}
	}
	
	class NoticeViewHolder {
		TextView tvCreatedAt;
		TextView tvBody;
		ImageView ivIcone;
		String itemId;
	}
}
