/*
 * Binds the user-bar views of a host RenroraActivity and fills them from a User. The constructors
 * look up the views at once, so the activity's layout must already be set, and the user must be
 * given (constructor or setUser) before display runs. display sets the gender icon, the premium
 * frame, the connected mark, the avatar image, the name, age and location lines, the counters and
 * the follow button state. The follow callbacks restyle the button only when the action succeeded.
 */
package com.renrora.android.engine;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrora.api.ApiHelpers;
import com.renrora.api.pojo.User;

public class UserbarPartial {

	public RenroraActivity activity;
	public User user;
	
	/*
	   * UI
	   */
	  
	  public LinearLayout llUserbarLayout;
	  public ImageView ivGenderOS,
	   					   ivConnected,
	   					   ivPremium,
	   					   ivAvatar;
	  
	  public TextView 
	  				 tvName,
	  				 tvName2,
	  				 tvDetails,
					 tvItemsValue,
					 tvFollowersValue,
					 tvScoreValue;
	  
	  public Button btnUserFollow,
	  				btnUserDmsNew,
	  				btnUserOptions;
	
	
	
	
	public UserbarPartial(RenroraActivity activity, User user)
	{
		this(activity);
		this.user = user;
	}
	
	/**
	 * findViewById gives null for ids missing from the activity's layout; display checks only
	 * btnUserFollow for null.
	 */
	public UserbarPartial(RenroraActivity activity)
	{
		this.activity = activity;
		uiMapping();
	}
	
	/*
	 * Initialization
	 */
	public void uiMapping()
	{
		llUserbarLayout = (LinearLayout) activity.findViewById(R.id.llUserbarLayout);
		ivGenderOS = (ImageView) activity.findViewById(R.id.ivGenderOS);
		ivConnected = (ImageView) activity.findViewById(R.id.ivConnected);
		ivPremium = (ImageView) activity.findViewById(R.id.ivPremium);
		ivAvatar = (ImageView) activity.findViewById(R.id.userbarImage);
		tvName = (TextView) activity.findViewById(R.id.userbarName);
		tvName2 = (TextView) activity.findViewById(R.id.userbarName2);
		tvDetails = (TextView) activity.findViewById(R.id.userbarDetails);
		tvItemsValue = (TextView) activity.findViewById(R.id.tvItemsValue);
		tvFollowersValue = (TextView) activity.findViewById(R.id.tvFollowersValue);
		tvScoreValue = (TextView) activity.findViewById(R.id.tvScoreValue);
		
		btnUserFollow = (Button) activity.findViewById(R.id.btnUserFollow);
		btnUserDmsNew = (Button) activity.findViewById(R.id.btnUserDmsNew);
		btnUserOptions = (Button) activity.findViewById(R.id.btnUserOptions);
	}
	
	public void setUser(User u)
	{
		this.user = u;
	}
	 
	/*
	 * Utilities
	 */
	
	
	public void display()
	{
		// display dereferences user throughout, so a user must be set first.
		int res = ActivityHelper.getGenderResource(user);
    	ivGenderOS.setImageResource(res);
		
		Log.d("", "user.getConnectedAt() " + user.getConnectedAt());
		Log.d("", "user.getMinutesSince() " + ApiHelpers.getMinutesSince(user.getConnectedAt()));
		
		if (user.isPremium())
		{
			ivPremium.setVisibility(View.VISIBLE);
			ivAvatar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cadre_yellow_38));
		}else
		{
			ivPremium.setVisibility(View.INVISIBLE);
			ivAvatar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cadre_38));
		}
		// Converts 9 dp to pixels so the padding inside the frame keeps the same physical size at
		// any screen density.
		int dp = ActivityHelper.getDp2Pixels(activity, 9);
		ivAvatar.setPadding(dp, dp, dp, dp);
		
		if (user.isConnected2RenroraAPI())
		{
			Log.d("", "user connected ! ");
			ivConnected.setVisibility(View.VISIBLE);
		}else 
		{
			Log.d("", "user NOT connected :(  ");
			ivConnected.setVisibility(View.GONE);
		}
		
		String url = user.getAvatarMediumUrl();
		ivAvatar.setTag(url);
		// An empty URL skips loading, so the view keeps whatever image it had; the tag is still
		// set.
		if (!url.equals("") )
			activity.getImageLoader().DisplayImage(url, ivAvatar);
		
		
		// The name line is the login with "@" in front.
		String tmp = "@" + user.getLogin();
		tvName.setText(tmp);
		tmp = ""; 
		
		// on service 52 the age is only shown from 18 on
		if  (user.getAge() >= 13 && (activity.renrora.getCurrentService().getId() != 52 || user.getAge()>= 18 ) )
			tmp = tmp + String.format(activity.getResources().getString(R.string.years_old), user.getAge());
		// Location follows the age with " - " only when the age text was added; with no age shown,
		// the line is just the location, and with neither it is empty.
		if (!user.getLocation().equals(""))
		{
			tmp = tmp + ((tmp.length() > 0)? " - " : "" );
			tmp = tmp + user.getLocation();
		}
		tvName2.setText(tmp);
		
		tvDetails.setText(user.getBio());
		tvItemsValue.setText(user.getJadores());
		tvFollowersValue.setText(user.getFollowersCount());
		tvScoreValue.setText(user.getScore());
		
		// The button gets the followed style only with a valid session and a followed user;
		// otherwise it keeps its current look.
		if (activity.renrora.isSessionValid() && btnUserFollow != null)
			if (activity.renrora.getCurrentUser().isFollowing(user.getId()))
		{
			btnUserFollow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_green_44));
			btnUserFollow.setTextColor(activity.getResources().getColor(R.color.white));
			btnUserFollow.setShadowLayer(1, 0, 1, activity.getResources().getColor(R.color.black));
			btnUserFollow.setText(activity.getResources().getString(R.string.ub_followed));
		}
		
	}
	/*
	 * Callbacks 
	 */
	 public void postExecuteFollowsCreate(boolean res)
	 {
		 // A failed follow leaves the button unchanged.
		 if (res)
		 {
			 btnUserFollow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_green_44));
			 btnUserFollow.setTextColor(activity.getResources().getColor(R.color.white));
			 btnUserFollow.setShadowLayer(1, 0, 1, activity.getResources().getColor(R.color.black));
			 btnUserFollow.setText(activity.getResources().getString(R.string.ub_followed));
		 }
		 
	 }
	 public void postExecuteFollowsDestroy(boolean res)
	 {
		 if (res)
		 {
			 // Puts the button back to the unfollowed look when the unfollow succeeded.
			 btnUserFollow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_titlebar_submenu));
			 btnUserFollow.setTextColor(activity.getResources().getColor(R.color.black));
			 btnUserFollow.setShadowLayer(0, 0, 0, R.color.white);
			 btnUserFollow.setText(activity.getResources().getString(R.string.ub_follow));
		 }
		 
	 }
	 public void postExecuteUsersBlockCreate(boolean res)
	 {
		 
	 }
	 public void postExecuteUsersBlockDestroy(boolean res)
	 {
		 
	 }
		
	 /**
	  * Replaces the background of the whole user-bar layout.
	  */
	 public void setBackground(Drawable d)
		{
			this.llUserbarLayout.setBackgroundDrawable(d);
		}
		
}
