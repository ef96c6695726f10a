/*
 * Feeds a list of strings to a spinner, using the platform's standard layouts for the closed
 * spinner and its drop-down.
 */
package com.obrodor.lifelineEDU.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Plain text choices for the form spinners. Entry 0 is the placeholder that the screens test for.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	public SpinnerAdapter(Context context, List<String> values) {
		super(context, android.R.layout.simple_spinner_item, values);
		// Sets the layout for the rows of the open drop-down.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
