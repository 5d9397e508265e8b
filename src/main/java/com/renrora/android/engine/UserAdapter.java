/*
 * Turns a list of User objects into list rows, reusing each inflated row through a view holder
 * kept in the row's tag. setInflater must be called before the first getView, because getView
 * inflates new rows with that inflater. A row shows the login, optional age and location, bio,
 * avatar, premium frame and connected icon. It then shows either the connected-since text, when
 * the follow button is off, or a toggle reflecting whether the session user follows that user.
 * Clicking a row reads the bound user back from the holder and opens UsersShowListActivity with
 * it.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * Classe qui permet d'adapter une liste de {@link User} pour l'affichage dans une ListView
 * Attention, le bouton follow n'est affiché que si displayBtnFollow est vrai et que la session Renrora est valide
 * 
 */
public class UserAdapter extends ArrayAdapter<User>  implements View.OnClickListener {

	public static String TAG = "UserAdapter";
	/**
	 * Stays null until setInflater is called.
	 */
	private LayoutInflater mInflater;
	private Renrora renrora;
	private boolean displayBtnFollow;

	
	/**
	 * With this constructor displayBtnFollow is false and renrora is null, so rows show the
	 * connected-since text and no follow button.
	 */
	public UserAdapter(Context context, int textViewResourceId, ArrayList<User> users) {
		super(context, textViewResourceId, users);
	}
	
	public UserAdapter(Context context, int textViewResourceId, ArrayList<User> users, Renrora renrora, boolean displayBtnFollow) {
		this(context, textViewResourceId, users);
		this.displayBtnFollow = displayBtnFollow;
		this.renrora = renrora;
	}

	public void setInflater(LayoutInflater mInflater) {
		this.mInflater = mInflater;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Drawable iconUser = getContext().getResources().getDrawable(R.drawable.default_avatar_64);

		UserViewHolder viewHolder;
		// La vue du ListView : l'item d'une ligne, 
		// deux cas se présentent : soit on utilise la vue Inflatée existante : convertView, 
		// soit on définie de toute pièce la vue grâce au view holder et au custom item
		if (convertView == null) {

			// On utilise le LayoutInflater fourni par setInflater
			convertView = this.mInflater.inflate(R.layout.user_row, null);
			// The whole row is the click target. onClick finds the bound user through the holder
			// stored as this row's tag.
			convertView.setClickable(true); 
			convertView.setOnClickListener(this);

			// On crée le ViewHolder qui comporte chaque view que l'on a besoin de remplir
			viewHolder = new UserViewHolder();
			viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivUserRowAvatar);
			viewHolder.ivConnected = (ImageView) convertView.findViewById(R.id.ivUserRowConnected);
			viewHolder.ivPremium = (ImageView) convertView.findViewById(R.id.ivUserRowPremium);
			viewHolder.tvLogin = (TextView) convertView.findViewById(R.id.tvUserRowLogin);
			viewHolder.tvDetails = (TextView) convertView.findViewById(R.id.tvUserRowDetails);
			viewHolder.tvInfos = (TextView) convertView.findViewById(R.id.tvUserRowInfos);
			viewHolder.tvConnectedSince = (TextView) convertView.findViewById(R.id.tvUserRowConnectedSince);
			viewHolder.tbtn = (ToggleButton) convertView.findViewById(R.id.tbtnUserRow);
			viewHolder.user = new User();

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (UserViewHolder) convertView.getTag();

		}

		User user = getItem(position);

		if (user != null) {
			// The toggle's tag records the row position it is currently bound to.
			viewHolder.tbtn.setTag(position);
			String login = "@" + user.getLogin();
			viewHolder.tvLogin.setText(login);

			String userDetails = "";
			// The age is shown only when it is 13 or more, so lower values, including 0, are left
			// out.
			if (user.getAge() >= 13) {
				userDetails = userDetails + String.format(getContext().getResources().getString(R.string.years_old), user.getAge());}
			if (!user.getLocation().equals("")) {
				// The separator is added only when age text was already written. For example, an
				// age of 25 with a location gives the formatted age, then " - ", then the
				// location, while an age of 10 gives only the location.
				if (userDetails.length()> 1) {
					userDetails = userDetails + " - ";
				}
				userDetails = userDetails + user.getLocation();
			}
			viewHolder.tvDetails.setText(userDetails);
			viewHolder.tvInfos.setText(user.getBio());

			String userAvatar = user.getAvatarMediumUrl();
			viewHolder.user = user;
			viewHolder.userId = user.getId();
			// The toggle is unchecked and hidden on every bind, because recycled rows would
			// otherwise keep the previous user's state.
			viewHolder.tbtn.setChecked(false);
			viewHolder.tbtn.setVisibility(View.GONE);
			
			// Without the follow button, the row shows the number and the localized unit from
			// getValue. With the button, this text's visibility is left as it already is.
			if (!displayBtnFollow) {
				viewHolder.tvConnectedSince.setVisibility(View.VISIBLE);
				String connectedSinceValue = getValue(user.getConnectedSinceValue());
				String connectedSinceNumber = user.getConnectedSinceNumber();
				viewHolder.tvConnectedSince.setText(connectedSinceNumber + " " + connectedSinceValue);
			} 
			
			// The default submenu style is applied first and then overridden with the green style
			// if the session user follows this row's user.
			if (renrora != null && renrora.isSessionValid() && displayBtnFollow) {
				viewHolder.tbtn.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_titlebar_submenu));
				viewHolder.tbtn.setTextColor(getContext().getResources().getColor(R.color.black));
				viewHolder.tbtn.setShadowLayer(0, 0, 0, R.color.white);

				viewHolder.tbtn.setVisibility(View.VISIBLE);

				if (renrora.isSessionValid()) {
					boolean isFollowing = renrora.getCurrentUser().isFollowing(user.getId());
					viewHolder.tbtn.setChecked(isFollowing);

					if (isFollowing == true) {
						viewHolder.tbtn.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_green_44));
						viewHolder.tbtn.setTextColor(getContext().getResources().getColor(R.color.white));
						viewHolder.tbtn.setShadowLayer(1, 0, 1, getContext().getResources().getColor(R.color.black));
					}
				}
			}

			// The URL is stored as the avatar view's tag before the image loader is called. An
			// empty URL shows the bundled default avatar instead.
			if (!userAvatar.equals("")) {
				viewHolder.ivAvatar.setTag(userAvatar);
				RenroraTabActivity.getImageLoader(getContext()).DisplayImage(userAvatar, viewHolder.ivAvatar);
			} else {
				viewHolder.ivAvatar.setImageDrawable(iconUser);
			}
			if (user.isPremium()) {
				viewHolder.ivPremium.setVisibility(View.VISIBLE);
				viewHolder.ivAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_yellow_38));
			} else {
				viewHolder.ivPremium.setVisibility(View.INVISIBLE);
				viewHolder.ivAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_38));
			}
			// Padding is reapplied after the frame background is set on the avatar.
			int padAvatar = ActivityHelper.getDp2Pixels(getContext(),9);
			viewHolder.ivAvatar.setPadding(padAvatar,padAvatar,padAvatar,padAvatar);
			if (user.isConnected2RenroraAPI()) {
				viewHolder.ivConnected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ivConnected.setVisibility(View.GONE);
			}
		}

		return convertView;

	}

	@Override
	public void onClick(View v) {
		System.out.println("ONCLIK !!!");

		// If there is no bound user or the user has no id, the click does nothing.
		UserViewHolder holder = (UserViewHolder) v.getTag();
		User user = holder.user;
		if (user == null || user.getId() == null) { return; }

		Intent intent = new Intent(v.getContext(), UsersShowListActivity.class);
		Bundle mBundle = new Bundle();
		// The User object itself is passed as the "user" extra.
		intent.putExtra("user", holder.user);
		intent.putExtras(mBundle);

		v.getContext().startActivity(intent);
	}

	/**
	 * Caches a row's child views together with the user last bound to it, so recycled rows skip
	 * findViewById and clicks know which user to open.
	 */
	class UserViewHolder{
		User user;
		String userId;
		// objets qui constituent chaque un custom item de la listView
		ImageView ivAvatar;
		ImageView ivConnected;
		ImageView ivPremium;

		TextView tvLogin;
		TextView tvDetails;
		TextView tvInfos;
		TextView tvConnectedSince;
		ToggleButton tbtn;


	}
	
	/**
	 * Maps the unit codes "j", "h", "mn" and "s" to localized day, hour, minute and second
	 * strings, and returns "" for any other code. For example, a number "3" with unit "h" is shown
	 * as "3 " followed by the hour string.
	 */
	public String getValue(String stringValue){
		String result = "" ;
		
		if (stringValue.equals("j")){
			result = getContext().getResources().getString(R.string.day);
		}else if (stringValue.equals("h")){
			result = getContext().getResources().getString(R.string.hour);
		}else if (stringValue.equals("mn")){
			result = getContext().getResources().getString(R.string.minute);
		}else if (stringValue.equals("s")){
			result = getContext().getResources().getString(R.string.seconde);
		}
		return result;
	}


}
