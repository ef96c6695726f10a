/*
 * Shows videos as a plain one-line list, taking ArrayAdapter's recycled TextView row and writing
 * each video's name into it.
 */
package com.obrodor.lifelineEDU.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrodor.lifelineEDU.model.Video;

import java.util.ArrayList;

/**
 * One row per how-to video, showing its name.
 */
public class VideoListAdapter extends ArrayAdapter<Video> {

	public VideoListAdapter(Context context, ArrayList<Video> videoList) {
		super(context, android.R.layout.simple_list_item_1, videoList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// The name replaces the toString text the base adapter set.
		row.setText(getItem(position).name);
		return row;
	}
}
