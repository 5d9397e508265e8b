package com.renrora.android.engine;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of an item_row (ItemAdapter) and the position of its item.
 */
class ViewHolder {
	/**
	 * This is the position in the adapter of the item the row shows. A recycled row gets a new
	 * one.
	 */
	int position;
	TextView title;
	TextView login;
	TextView teaser;
	TextView commentsCount;
	TextView createdSince;
	ImageView image;
	ImageView imageMedium;
	ImageView userConnected;
	ImageView siteIcon;
	ImageView userPremium;
	Button btnVotesCreate;
	LinearLayout llItemRow;
	LinearLayout llBannerAd;
}
