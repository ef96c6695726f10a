/*
 * Shows organizations in a plain one-line list, reusing ArrayAdapter's row view and replacing its
 * text with each organization's name.
 */
package com.obrodor.lifelineEDU.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrodor.lifelineEDU.model.Organization;

import java.util.ArrayList;

/**
 * One row per organization, showing its name.
 */
public class OrganizationListAdapter extends ArrayAdapter<Organization> {

	public OrganizationListAdapter(Context context, ArrayList<Organization> organizations) {
		super(context, android.R.layout.simple_list_item_1, organizations);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The built-in row layout is a single TextView, so the cast holds. Without the setText,
		// the row would show the item's toString.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).name);
		return row;
	}
}
