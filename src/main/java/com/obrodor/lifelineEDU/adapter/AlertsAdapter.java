/*
 * List adapter that builds one row per Alert, showing its title, a shortened date and its message.
 * Each getView call inflates a new row and reads the Alert at that position from the list passed
 * to the constructor.
 */
package com.obrodor.lifelineEDU.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.model.Alert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlertsAdapter extends ArrayAdapter<Alert> {
	private final Context context;
	private final ArrayList<Alert> values;
	
	/**
	 * Parses the server timestamp pattern; sdfFormat then renders it as abbreviated month and
	 * two-digit day.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat sdfFormat = new SimpleDateFormat("MMM dd");

	public AlertsAdapter(Context context, ArrayList<Alert> alertsList) {
		super(context, R.layout.list_item_alerts, alertsList);
		this.context = context;
		this.values = alertsList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_item_alerts, parent, false);
		ImageView view = (ImageView) rowView.findViewById(R.id.icon);

		TextView title = (TextView) rowView.findViewById(R.id.title);
		title.setText(values.get(position).title);
		
		// The raw string is the fallback: if parsing fails it is shown unchanged.
		String dateText = values.get(position).date;
		try {
			Date d = sdf.parse(values.get(position).date);
			dateText = sdfFormat.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		TextView date = (TextView) rowView.findViewById(R.id.date);
		date.setText(dateText);
		
		TextView message = (TextView) rowView.findViewById(R.id.message);
		message.setText(values.get(position).message);
		
		return rowView;
	}
}
