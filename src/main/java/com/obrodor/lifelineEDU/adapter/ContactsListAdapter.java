/*
 * List adapter for choosing contacts, in which each row's checkbox mirrors the Contact's isChecked
 * flag and, through its listener, the shared LifeLineActivity.newContactsList. A row starts
 * checked when its phone number appears in the comma-separated LifeLineActivity.listOfPhoneNumbers
 * or when its flag is already set. Tapping the row flips the flag and the checkbox, and the
 * checkbox listener then adds or removes the contact, matching entries by phone number.
 */
package com.obrodor.lifelineEDU.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.activity.LifeLineActivity;
import com.obrodor.lifelineEDU.model.Contact;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ContactsListAdapter extends ArrayAdapter<Contact> {
	private final Context context;
	private final ArrayList<Contact> values;

	public ContactsListAdapter(Context context, ArrayList<Contact> contactList) {
		super(context, R.layout.contact_list_view_item, contactList);
		this.context = context;
		this.values = contactList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.contact_list_view_item, parent, false);
	
		TextView name = (TextView) rowView.findViewById(R.id.name);
		name.setText(values.get(position).name);
		
		final CheckBox cb = (CheckBox) rowView.findViewById(R.id.add_checkbox);
		// Each token needs an exact string match. This setChecked runs before the listener is
		// attached, so it marks the row without adding to newContactsList.
		StringTokenizer st = new StringTokenizer(LifeLineActivity.listOfPhoneNumbers, ",");
		
		while (st.hasMoreTokens()) {
			if(values.get(position).phone.equals(st.nextToken())){
				values.get(position).isChecked = true;
				cb.setChecked(true);
				break;
			}
		}

		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// setChecked fires the checkbox listener only when the state changes, and that
				// listener does the list update.
				values.get(position).isChecked = !values.get(position).isChecked;
				cb.setChecked(values.get(position).isChecked);
			}

		});

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				values.get(position).isChecked = isChecked;
				if (isChecked) {
					
					// Adding is skipped if a contact with the same phone is already present, so
					// repeated checks give no duplicates.
					for(int i = 0; i < LifeLineActivity.newContactsList.size(); i++){
						Contact c = LifeLineActivity.newContactsList.get(i);
						if(c.phone.equals(values.get(position).phone)){
							return;
						}
					}
					
					LifeLineActivity.newContactsList.add(values.get(position));
				} else {
					
					for(int i = 0; i < LifeLineActivity.newContactsList.size(); i++){
						Contact c = LifeLineActivity.newContactsList.get(i);
						if(c.phone.equals(values.get(position).phone)){
							LifeLineActivity.newContactsList.remove(c);
						}
					}
					
				}
			}

		});

		// This runs after the listener is attached. A contact flagged earlier but not in the phone
		// list gets checked here, which fires the listener and puts it in newContactsList.
		if (values.get(position).isChecked) {
			cb.setChecked(true);
		}

		return rowView;
	}
}
