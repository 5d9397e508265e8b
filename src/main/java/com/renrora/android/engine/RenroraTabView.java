/*
 * Builds a tab indicator as a vertical, centred stack of an icon over a white label, padded by 4dp
 * on every side.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab indicator: its icon (a state selector) above its label.
 */
public class RenroraTabView extends LinearLayout {

	public RenroraTabView(Context context, int drawableId, String label) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Converts 4dp to pixels for the screen's density.
		int padding = ActivityHelper.getDp2Pixels(context, 4);
		setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(context);
		icon.setImageResource(drawableId);
		// The icon and the label both copy the tab's state, so a selector icon and the text follow
		// selection and pressing.
		icon.setDuplicateParentStateEnabled(true);
		addView(icon);

		TextView text = new TextView(context);
		text.setText(label);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);
		text.setDuplicateParentStateEnabled(true);
		addView(text);
	}
}
