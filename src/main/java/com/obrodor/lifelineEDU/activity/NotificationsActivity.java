/*
 * Lets the user pick which of five report categories they get push notifications for. Each
 * category checkbox drives the work: when it becomes checked it subscribes to that category's
 * Parse push channel and records an analytics event; when it becomes unchecked it unsubscribes;
 * either way it saves its state to shared preferences. The "all" checkbox and each tappable row
 * only flip checkboxes, so all subscription and saving goes through those checkbox listeners. The
 * listeners are registered before the saved states are restored, so restoring a saved state runs
 * the same path as a tap.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;
import com.parse.ParsePush;

import java.util.HashMap;
import java.util.Map;

public class NotificationsActivity extends BaseActivity {

	/**
	 * Context for Tag Manager inside the anonymous listeners, where `this` is the listener rather
	 * than the activity.
	 */
	Activity mActivity;
	CheckBox allCB, disturbanceCB, repairCB, shadyCB, meetupCB, otherCB;
	RelativeLayout allRow, disturbanceRow, repairRow, shadyRow, meetupRow, otherRow;
	SharedPreferences settings;
	/**
	 * One editor, created once in onCreate, is reused by all five checkbox listeners; each
	 * listener commits right after its single put.
	 */
	SharedPreferences.Editor editor;
	
	/**
	 * Preference keys for the five category checkboxes; each holds the checked state a listener
	 * last wrote, and a missing key reads as false at restore time.
	 */
	public static final String NOTIFICATION_DISTURBANCE = "notification_disturbance";
	public static final String NOTIFICATION_REPAIR = "notification_repair";
	public static final String NOTIFICATION_SHADY = "notification_shady";
	public static final String NOTIFICATION_MEETUP = "notification_meetup";
	public static final String NOTIFICATION_OTHER = "notification_other";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		
		mActivity = this;
		
		setTitle("Notification Settings");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// OrganizationsActivity opens the same preferences file name.
		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS",MODE_PRIVATE);
		editor = settings.edit();
		
		allRow = (RelativeLayout) findViewById(R.id.all);
    	disturbanceRow = (RelativeLayout) findViewById(R.id.row_disturbance);
    	repairRow = (RelativeLayout) findViewById(R.id.row_repair);
    	shadyRow = (RelativeLayout) findViewById(R.id.row_shady);
    	meetupRow = (RelativeLayout) findViewById(R.id.row_meetup);
    	otherRow = (RelativeLayout) findViewById(R.id.row_other);
    	
    	allCB = (CheckBox) findViewById(R.id.checkbox_all);
    	disturbanceCB = (CheckBox) findViewById(R.id.checkbox_disturbance);
    	repairCB = (CheckBox) findViewById(R.id.checkbox_repair);
    	shadyCB = (CheckBox) findViewById(R.id.checkbox_shady);
    	meetupCB = (CheckBox) findViewById(R.id.checkbox_meetup);
    	otherCB = (CheckBox) findViewById(R.id.checkbox_other);
    	
    	// Copies the new state of the "all" box to every category box. A category box whose state
    	// already matches fires no change event, so it does not subscribe again or log again.
    	allCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				disturbanceCB.setChecked(isChecked);
				repairCB.setChecked(isChecked);
				shadyCB.setChecked(isChecked);
				meetupCB.setChecked(isChecked);
				otherCB.setChecked(isChecked);
			}
    	});

		allRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allCB.setChecked(!allCB.isChecked());
				disturbanceCB.setChecked(allCB.isChecked());
				repairCB.setChecked(allCB.isChecked());
				shadyCB.setChecked(allCB.isChecked());
				meetupCB.setChecked(allCB.isChecked());
				otherCB.setChecked(allCB.isChecked());
			}
		});
		
		// The five category listeners share one shape: when checked, subscribe to the channel, tag
		// a Localytics event and push a Tag Manager "interaction" event; when unchecked, only
		// unsubscribe, with no event logged; in both cases store the new state.
		disturbanceCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
                if (isChecked) {
                	ParsePush.subscribeInBackground("disturbance");
                	
                	Map<String, String> values = new HashMap<String, String>();
        			values.put("Type", "disturbance");
        			Localytics.tagEvent("Notification Added", values);
        			
        			TagManager tagManager = TagManager.getInstance(mActivity);
        			DataLayer dataLayer = tagManager.getDataLayer();
                    // eCategory and eLabel are the same for every category; only eAction names the
                    // type.
                    dataLayer.pushEvent("interaction", DataLayer.mapOf(
        					"eCategory", "notification added",
        					"eAction","notification type:disturbance",
        					"eLabel","notification settings"));
                } else {
                	ParsePush.unsubscribeInBackground("disturbance");
                }
                
                editor.putBoolean(NOTIFICATION_DISTURBANCE, isChecked);
                // commit writes synchronously, so the stored flag matches the box before the
                // listener returns, even if the screen closes right after.
                editor.commit();
			}
		});
		
		// Only flips the box; subscription and saving happen in the checkbox listener above.
		disturbanceRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disturbanceCB.setChecked(!disturbanceCB.isChecked());
			}
		});
		
		repairCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                if (isChecked) {
                	// The channel name is hyphenated ("repair-needed"), while the preference key
                	// and the eAction text use other spellings ("notification_repair", "repair
                	// needed"). Each must be changed in its own place.
                	ParsePush.subscribeInBackground("repair-needed");
                	
                	Map<String, String> values = new HashMap<String, String>();
        			values.put("Type", "repair-needed");
        			Localytics.tagEvent("Notification Added", values);
        			
        			TagManager tagManager = TagManager.getInstance(mActivity);
        			DataLayer dataLayer = tagManager.getDataLayer();
                    dataLayer.pushEvent("interaction", DataLayer.mapOf(
        					"eCategory", "notification added",
        					"eAction","notification type:repair needed",
        					"eLabel","notification settings"));
                } else {
                	ParsePush.unsubscribeInBackground("repair-needed");
                }
                
                editor.putBoolean(NOTIFICATION_REPAIR, isChecked);
                editor.commit();
			}
		});
		
		repairRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				repairCB.setChecked(!repairCB.isChecked());
			}
		});
		
		shadyCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                if (isChecked) {
                	// Same pattern with the channel "shady-activity"; eAction uses "shady
                	// activity" and the key is NOTIFICATION_SHADY.
                	ParsePush.subscribeInBackground("shady-activity");
                	
                	Map<String, String> values = new HashMap<String,String>();
        			values.put("Type", "shady-activity");
        			Localytics.tagEvent("Notification Added", values);
        			
        			TagManager tagManager = TagManager.getInstance(mActivity);
        			DataLayer dataLayer = tagManager.getDataLayer();
                    dataLayer.pushEvent("interaction", DataLayer.mapOf(
        					"eCategory", "notification added",
        					"eAction","notification type:shady activity",
        					"eLabel","notification settings"));
                } else {
                	ParsePush.unsubscribeInBackground("shady-activity");
                }
                
                editor.putBoolean(NOTIFICATION_SHADY, isChecked);
                editor.commit();
			}
		});
		
		shadyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shadyCB.setChecked(!shadyCB.isChecked());
			}
		});
		
		meetupCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                if (isChecked) {
                	ParsePush.subscribeInBackground("meetup");
                	
                	Map<String, String> values = new HashMap<String,String>();
        			values.put("Type", "meetup");
        			Localytics.tagEvent("Notification Added", values);
        			
        			TagManager tagManager = TagManager.getInstance(mActivity);
        			DataLayer dataLayer = tagManager.getDataLayer();
                    dataLayer.pushEvent("interaction", DataLayer.mapOf(
        					"eCategory", "notification added",
        					"eAction","notification type:meetup",
        					"eLabel","notification settings"));
                } else {
                	ParsePush.unsubscribeInBackground("meetup");
                }
                
                editor.putBoolean(NOTIFICATION_MEETUP, isChecked);
                editor.commit();
			}
		});
		
		meetupRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				meetupCB.setChecked(!meetupCB.isChecked());
			}
		});
		
		otherCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                if (isChecked) {
                	ParsePush.subscribeInBackground("other");
                	
                	Map<String, String> values = new HashMap<String,String>();
        			values.put("Type", "other");
        			Localytics.tagEvent("Notification Added", values);
        			
        			TagManager tagManager = TagManager.getInstance(mActivity);
        			DataLayer dataLayer = tagManager.getDataLayer();
                    dataLayer.pushEvent("interaction", DataLayer.mapOf(
        					"eCategory", "notification added",
        					"eAction","notification type:other",
        					"eLabel","notification settings"));
                } else {
                	ParsePush.unsubscribeInBackground("other");
                }
                
                editor.putBoolean(NOTIFICATION_OTHER, isChecked);
                editor.commit();
			}
		});
		
		otherRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				otherCB.setChecked(!otherCB.isChecked());
			}
		});
        
        // Restores the saved states after the listeners exist. A saved true that differs from the
        // box's starting state runs that listener again, which subscribes again, tags the
        // analytics events again and commits the same value. A saved false on an unchecked box
        // does nothing. The "all" box has no key and is not restored.
        disturbanceCB.setChecked(settings.getBoolean(NOTIFICATION_DISTURBANCE, false));
        repairCB.setChecked(settings.getBoolean(NOTIFICATION_REPAIR, false));
        shadyCB.setChecked(settings.getBoolean(NOTIFICATION_SHADY, false));
        meetupCB.setChecked(settings.getBoolean(NOTIFICATION_MEETUP, false));
        otherCB.setChecked(settings.getBoolean(NOTIFICATION_OTHER, false));
	}

}
