/*
 * Closes the test step. Tapping continue tags a "Test App" analytics event, opens ProfileActivity
 * and finishes this screen, so back navigation skips it.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class TestDoneActivity extends BaseActivity {

	Activity mActivity;
	Button continueButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_done);
		mActivity = this;
		setTitle("Moment of Joy");

		continueButton = (Button) findViewById(R.id.continue_button);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//Localytics test tag
				Map<String, String> values = new HashMap<String, String>();
				// The attribute is fixed, so every tap reports the same "Used" value.
				values.put("Action", "Used");
				Localytics.tagEvent("Test App", values); 
				
				Intent intent = new Intent(mActivity, ProfileActivity.class);
				startActivity(intent);
				finish();
			}
		});

	}

}
