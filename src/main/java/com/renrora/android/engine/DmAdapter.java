/*
 * Binds direct messages to recycled dm_row views through a view holder. In list mode (chat mode
 * off) a row shows the other side of the conversation and hides the delete button. Tapping a row
 * in list mode opens DmsActivity for that user and closes the owner's dms dialog; in chat mode a
 * row shows the sender and taps do nothing. setInflater must be called before the first getView.
 * getView also reads renrora, which only the constructors taking one set.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

public class DmAdapter extends ArrayAdapter<Dm> implements View.OnClickListener {
	private LayoutInflater mInflater;
	private boolean blChatMode = false;
	private Renrora renrora;
	private RenroraActivity renroraActivity;
	/**
	 * Fallback avatar for messages with an empty avatar URL.
	 */
	protected Drawable iconUser;
	
	public DmAdapter(Context context,
			int textViewResourceId, ArrayList<Dm> objects) {
		super(context, textViewResourceId, objects);
		iconUser = context.getResources().getDrawable(R.drawable.icon_user);
	}
	
	public DmAdapter(Context context,
			int textViewResourceId, ArrayList<Dm> objects, Renrora _renrora, boolean chatMode) {
		this(context,textViewResourceId,objects);
		this.blChatMode = chatMode;
		this.renrora = _renrora;
	}
	
	public DmAdapter(Context context,
			int textViewResourceId, ArrayList<Dm> objects, Renrora _renrora, boolean chatMode, RenroraActivity _renroraActivity) {
		this(context,textViewResourceId,objects,_renrora,chatMode);
		this.renroraActivity = _renroraActivity;
	}
	
	public void setChatMode(boolean chatMode) {
		blChatMode = chatMode;
	}
	
	public void setInflater(LayoutInflater _mInflater) {
		mInflater = _mInflater;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DmViewHolder holder;

		if (convertView == null) {
			//Inflate the layout
			convertView = mInflater.inflate(R.layout.dm_row, null);
			convertView.setClickable(true);
			// The adapter itself handles row clicks; onClick finds the row's data through the
			// holder stored as the view's tag.
			convertView.setOnClickListener(this);

			//Create and save off the holder
			holder = new DmViewHolder();
			holder.tvUserLogin = (TextView) convertView.findViewById(R.id.tvDmUserLogin);
			holder.tvCreatedAt = (TextView) convertView.findViewById(R.id.tvDmCreatedAt);
			holder.tvBody = (TextView) convertView.findViewById(R.id.tvDmBody);
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivDmAvatar);
			holder.btnDestroy = (Button) convertView.findViewById(R.id.btnDmDestroy);
			holder.userConnected = (ImageView) convertView.findViewById(R.id.ivDmRowUserConnected);

			convertView.setTag(holder);
		} else {
			//Get back the holder
			holder = (DmViewHolder) convertView.getTag();

		}

		Dm dm = getItem(position);
		if (dm!=null) {
			// With no current user nothing is bound, so a recycled row keeps its previous content.
			User currentUser = renrora.getCurrentUser();
			//Fixe Crash
			if (currentUser!=null) {
				String currentUserId = currentUser.getId();
	
				String userId = dm.getUserId();
				String userLogin = dm.getUserLogin();
				String body = "";
				String userAvatar = dm.getUserAvatarMediumUrl();
				User user = dm.getUser();
				// In list mode, when the current user sent the message, the row shows the
				// recipient instead. For example, current user 5 sending to user 9 shows user 9's
				// login and small avatar, with the body prefixed "Moi: ".
				if (!blChatMode && currentUserId.equals(dm.getUserId())) {
					// Show Dm Waluus.... careful to check that currentUser is not in 'From' Header
					userId = dm.getToUserId();
					userLogin = dm.getToUserLogin();
					body = "Moi: ";
					userAvatar = dm.getToUserAvatarSmallUrl();
					// the conversation is with the recipient, whom the message names by id and login only
					user = new User();
					user.set("id", userId);
					user.set("login", userLogin);
				}
	
				// Only list mode hides the button; chat rows keep it so
				// DmsActivity.onBtnDmDestroyClicked can read the message from its tag.
				if (!blChatMode) {
					holder.btnDestroy.setVisibility(View.GONE);
				}
	
				body += dm.getBody();
	
				// Set on every bind, so a recycled row's click uses the message now shown and not
				// an earlier one.
				holder.userId = userId;
				holder.user = user;
				
				holder.tvUserLogin.setText(userLogin);
				// Age text is the number followed by the unit's word, e.g. "3" with "h" gives "3"
				// plus the hour string.
				String value = getValue(dm.getCreatedSinceValue());
				String number = dm.getCreatedSinceNumber();
				holder.tvCreatedAt.setText(number + value);
				holder.tvBody.setText(body);
	
				// We need to send Dm_id and User.id not in tag of userId so we need to add Dm only
				holder.btnDestroy.setTag(dm);
	
				//Load image for main tweet user
				if (!userAvatar.equals("")) {
		            holder.ivAvatar.setTag(userAvatar);
		            RenroraTabActivity.getImageLoader(getContext()).DisplayImage(userAvatar, holder.ivAvatar);
				} else {
					holder.ivAvatar.setImageDrawable(iconUser);
				}
	
				// A null user leaves the connected marker as the recycled view had it.
				if (holder.user !=null) {
					if (holder.user.isConnected2RenroraAPI()) {
						holder.userConnected.setVisibility(View.VISIBLE);
					} else holder.userConnected.setVisibility(View.GONE);
				} else {
					Log.d("DEBUG", "user is null ?!?");
				}
			}
		}
		// Long clicks let the context menu, which DmsActivity registers on the list after loading,
		// open on rows.
		convertView.setLongClickable(true);
		
        return convertView;
    }
	
	public void onClick(View v) {
		System.out.println("ONCLIK !!!");
		
		//Get user from ViewHolder
		
		if (!blChatMode) {
			DmViewHolder holder = (DmViewHolder) v.getTag();
			Intent intent = new Intent(v.getContext(), DmsActivity.class);
			Bundle bundle = new Bundle();
			// The "user" extra is added only when known, but "user_id" is always sent; DmsActivity
			// reads both.
			if (holder.user!=null)
				intent.putExtra("user", holder.user);
			bundle.putString("user_id",holder.userId);
			intent.putExtras(bundle);
			v.getContext().startActivity(intent);
			
			//Dismiss dialog 
			if (renroraActivity!=null && renroraActivity.dialogDms!=null) {
				renroraActivity.dialogDms.cancel();
			}
		}
	}
	
	/**
	 * Maps the unit codes j, h, mn and s to the day, hour, minute and seconde strings; any other
	 * code gives an empty string.
	 */
	public String getValue(String v) {
		String value = "";
		if (v.equals("j"))
			value = getContext().getResources().getString(R.string.day);
		else if (v.equals("h"))
			value = getContext().getResources().getString(R.string.hour);
		else if (v.equals("mn"))
			value = getContext().getResources().getString(R.string.minute);
		else if (v.equals("s"))
			value = getContext().getResources().getString(R.string.seconde);
		return value;
	}
	
	class DmViewHolder {
		TextView tvUserLogin;
		TextView tvCreatedAt;
		TextView tvBody;
		String userId;
		ImageView ivAvatar;
		Button btnDestroy;
		ImageView userConnected;
		User user;
	}
}
