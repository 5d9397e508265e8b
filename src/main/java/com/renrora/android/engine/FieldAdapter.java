/*
 * Binds Field rows using the view-holder pattern: a row is inflated from the given layout only
 * when no recycled view is passed in. Its label and value TextViews are stored in the row's tag,
 * so later binds skip findViewById.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Label/value rows (layout field_row).
 */
public class FieldAdapter extends ArrayAdapter<Field> {
	protected LayoutInflater mInflater;
	protected int mResource;

	/**
	 * The row layout must contain the views fieldLabel and fieldValue.
	 */
	public FieldAdapter(Context context, int resource, ArrayList<Field> fields) {
		super(context, resource, fields);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Affects only rows inflated after this call; recycled rows keep their views.
	 */
	public void setInflater(LayoutInflater inflater) {
		mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FieldViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
			holder = new FieldViewHolder();
			holder.tvLabel = (TextView) convertView.findViewById(R.id.fieldLabel);
			holder.tvValue = (TextView) convertView.findViewById(R.id.fieldValue);
			convertView.setTag(holder);
		} else {
			holder = (FieldViewHolder) convertView.getTag();
		}
		Field field = getItem(position);
		// Rewritten on every bind, so a recycled row reports the id of the field it now shows.
		holder.id = field.id;
		holder.tvLabel.setText(field.label);
		holder.tvValue.setText(field.value);
		return convertView;
	}
}
