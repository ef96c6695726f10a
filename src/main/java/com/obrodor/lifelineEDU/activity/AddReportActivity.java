/*
 * Presents five report categories as tappable rows. Each tap pushes an openScreen event and an
 * interaction event to the Tag Manager data layer, then starts a follow-up screen with a
 * report_type extra naming the category. Four categories go to AddReportMainActivity, and the
 * meetup row goes to AddReportMeetupActivity instead. A static reference to the latest instance
 * lets finishActivity close this screen from other code.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

public class AddReportActivity extends BaseActivity {
	/**
	 * Static, and reassigned to the newest instance in onCreate; the listeners use it as their
	 * Context, and finishActivity closes it.
	 */
	static Activity mActivity;
	
	RelativeLayout disturbanceRow;
	RelativeLayout repairRow;
	RelativeLayout shadyRow;
	RelativeLayout meetupRow;
	RelativeLayout otherRow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_report);
		
		mActivity = this;
		
		// The view is tagged in Localytics here and again in Tag Manager after the title is set,
		// so both analytics services record the screen.
		Localytics.tagScreen("Add Report Viewed");
		
		setTitle("Add a Report");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TagManager.getInstance(this).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "add a report"));
		
		disturbanceRow = (RelativeLayout) findViewById(R.id.row_disturbance);
		repairRow = (RelativeLayout) findViewById(R.id.row_repair);
		shadyRow = (RelativeLayout) findViewById(R.id.row_shady);
		meetupRow = (RelativeLayout) findViewById(R.id.row_meetup);
		otherRow = (RelativeLayout) findViewById(R.id.row_other);
		
		// The report_type extras are hyphenated slugs such as repair-needed and shady-activity,
		// while the eLabel analytics values use spaces. The two sets are separate strings, so
		// changing one does not change the other.
		disturbanceRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "report disturbance"));
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "add report", "eLabel", "disturbance"));
				Intent disturbanceIntent = new Intent(mActivity,AddReportMainActivity.class);
				disturbanceIntent.putExtra("report_type", "disturbance");
				startActivity(disturbanceIntent);
				
			}
		});
		
		repairRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "report repair needed"));
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "add report", "eLabel", "repair needed"));
				Intent repairIntent = new Intent(mActivity,AddReportMainActivity.class);
				repairIntent.putExtra("report_type", "repair-needed");
				startActivity(repairIntent);
				
			}
		});
		
		shadyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "report shady activity"));
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "add report", "eLabel", "shady activity"));
				Intent shadyIntent = new Intent(mActivity,AddReportMainActivity.class);
				shadyIntent.putExtra("report_type", "shady-activity");
				startActivity(shadyIntent);
				
			}
		});

		// Meetup is the only category routed to a separate activity, but it still passes the
		// report_type key so the receiving screen reads the same extra.
		meetupRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "add a meetup"));
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "add report", "eLabel", "meetup"));
				
				Intent meetupIntent = new Intent(mActivity,AddReportMeetupActivity.class);
				meetupIntent.putExtra("report_type", "meetup");
				startActivity(meetupIntent);
				
			}
		});
		
		otherRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This row's screen name is just "other", while the other four rows use their own
				// longer names.
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "other"));
				TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "add report", "eLabel", "other"));
				Intent otherIntent = new Intent(mActivity,AddReportMainActivity.class);
				otherIntent.putExtra("report_type", "other");
				startActivity(otherIntent);
				
			}
		});
	}
	
    /**
     * Static so other screens can close this one without holding a reference. It does nothing if
     * no instance has been created, and since each onCreate replaces mActivity, only the most
     * recent instance is finished.
     */
    public static void finishActivity() {
    	if( mActivity != null ) {
    		mActivity.finish();
    	}
    }
	
}
