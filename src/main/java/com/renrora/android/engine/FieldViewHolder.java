package com.renrora.android.engine;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a field row; id is the id of its Field (0 for a header).
 */
public class FieldViewHolder {
	/**
	 * FieldAdapter fills only id, tvLabel and tvValue.
	 */
	public int id;
	public ImageView ivIcon;
	public TextView tvLabel;
	public TextView tvLabel2;
	public TextView tvSubLabel;
	public TextView tvValue;
}
