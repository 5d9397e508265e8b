/*
 * Binds main menu entries to rows, reusing each row's FieldViewHolder and sending every click to
 * the hosting RenroraActivity, which therefore must be the adapter's context.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The entries of the main menu (layout menu_item): icon, label and sub label, or a section
 * header (tvMenuItemLabel2). A click on an entry goes to RenroraActivity.onBtnMenuItemClicked
 * with the row, tagged with its FieldViewHolder.
 */
public class MenuItemAdapter extends FieldAdapter implements View.OnClickListener {

	public MenuItemAdapter(Context context, int resource, ArrayList<Field> fields) {
		super(context, resource, fields);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FieldViewHolder holder;
		if (convertView == null) {
			// The holder and the click listener are attached only when a row is inflated; recycled
			// rows keep both.
			convertView = mInflater.inflate(mResource, parent, false);
			holder = new FieldViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivMenuItemIcon);
			holder.tvLabel = (TextView) convertView.findViewById(R.id.tvMenuItemLabel);
			holder.tvLabel2 = (TextView) convertView.findViewById(R.id.tvMenuItemLabel2);
			holder.tvSubLabel = (TextView) convertView.findViewById(R.id.tvMenuItemSubLabel);
			convertView.setTag(holder);
			convertView.setOnClickListener(this);
		} else {
			holder = (FieldViewHolder) convertView.getTag();
		}
		Field field = getItem(position);
		// The id is refreshed on each bind, so a recycled row's click reports the entry it now
		// shows.
		holder.id = field.id;
		// A header needs tvLabel2 in the layout; without it a header entry shows as a normal
		// label.
		boolean header = field.header && holder.tvLabel2 != null;
		holder.tvLabel.setText(field.label);
		holder.tvLabel.setVisibility(header ? View.GONE : View.VISIBLE);
		if (holder.tvLabel2 != null) {
			holder.tvLabel2.setText(field.label);
			holder.tvLabel2.setVisibility(header ? View.VISIBLE : View.GONE);
		}
		if (holder.tvSubLabel != null) {
			holder.tvSubLabel.setText(field.subLabel);
			// An empty sub label hides its view.
			holder.tvSubLabel.setVisibility(field.subLabel.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (holder.ivIcon != null) {
			// An icon of 0 means none: the view is hidden and its previous image is left in place.
			if (field.icon != 0) holder.ivIcon.setImageResource(field.icon);
			holder.ivIcon.setVisibility(field.icon != 0 ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		((RenroraActivity) getContext()).onBtnMenuItemClicked(v);
	}
}
