/*
 * Reuses the whole report form, changing only the title and the message hint after the parent's
 * onCreate has built the views.
 */
package com.obrodor.lifelineEDU.activity;

import android.os.Bundle;

/**
 * The meetup form: the report form of AddReportMainActivity, asking for where and when to meet.
 */
public class AddReportMeetupActivity extends AddReportMainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Add a Meetup");
		messageET.setHint("Where and when to meet");
	}
}
