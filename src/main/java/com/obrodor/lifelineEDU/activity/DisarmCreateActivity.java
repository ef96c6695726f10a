/*
 * Registration screen where the user picks a four-digit disarm PIN. Each edit recomputes
 * secretCode with the plus-one, zero-padded rule also used in CodesActivity, and shows the reveal
 * button only while exactly four characters are entered. Tapping that button stores both codes in
 * the shared preferences on the device, with no server call, and opens ThumbTestActivity with the
 * registering extra. The activity keeps itself in a static field so finishActivity can close it
 * from another class, and onCreate records registration step 2.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

public class DisarmCreateActivity extends BaseActivity {

	/**
	 * Static so that finishActivity can reach the current instance; set in onCreate.
	 */
	static Activity mActivity;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	Handler handler;
	Thread thread;

	Button revealSecretCode;

	EditText digitCodeET;
	TextView howToVideoLink;
	
	/**
	 * Derived code; empty whenever the field does not hold exactly 4 characters.
	 */
	String secretCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disarm_create);
		mActivity = this;

		DataLayer tag = TagManager.getInstance(this).getDataLayer();
		tag.pushEvent("openScreen", DataLayer.mapOf("screenName", "create disarm code"));


		settings = this.getSharedPreferences(
				"com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
		editor = settings.edit();

		digitCodeET = (EditText) findViewById(R.id.four_digit_code_edittext);
		// The watcher uses revealSecretCode, which is assigned further down; edits arrive only
		// after onCreate has finished, so the button is set by then.
		digitCodeET.addTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// the secret alarm code is the PIN plus one, zero-padded to 4 digits
				if (s.length() == 4) {
					revealSecretCode.setVisibility(View.VISIBLE);

					// Example: "1234" gives 1235, so "1235"; "0007" gives 8, padded to "0008";
					// "9999" gives 10000 and wraps to "0000" below.
					int secretNumber = Integer.parseInt(digitCodeET.getText().toString()) + 1;
					String zeroPadding = "";
					for(int k = 0; k < 4 - ("" + secretNumber).length(); k ++){
						zeroPadding += "0";
					}
					if(zeroPadding.length()+("" + secretNumber).length() > 4) {
						secretCode = "0000";
					} else {
						secretCode = zeroPadding + secretNumber;
					}

				} else {
					// Hiding the button for every other length means the save below runs only with
					// a full four-character PIN and its matching secret code.
					revealSecretCode.setVisibility(View.INVISIBLE);
					secretCode = "";
				}
			}

		});
		
		howToVideoLink = (TextView) findViewById(R.id.how_to_disarm);
        SpannableString sa =  new SpannableString("How-To Video");

        sa.setSpan(new UnderlineSpan(), 0, sa.length(), 0);
        sa.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.llr_primary_button_blue)), 0, sa.length(), 0);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LifeLineEnterpriseApp.VIDEO_DISARM_LINK));
                startActivity(browserIntent);
            }
        };
        sa.setSpan(clickableSpan, 0, sa.length(), 0);
        howToVideoLink.setText(sa);
        howToVideoLink.setMovementMethod(LinkMovementMethod.getInstance());
        howToVideoLink.setVisibility(View.GONE);

		revealSecretCode = (Button) findViewById(R.id.reveal_secret_alarm_button);
		revealSecretCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataLayer dataLayerObj = TagManager.getInstance(mActivity).getDataLayer();
				dataLayerObj.pushEvent("interaction", DataLayer.mapOf("eCategory", "disarm code", "eAction", "disarm code created"));

				Localytics.tagEvent("Disarm Code Complete");

				// The PIN is saved as typed, so leading zeros are kept; both codes are stored only
				// on the device here.
				editor.putString("disarm_code", digitCodeET.getText()
						.toString());
				editor.putString("secret_alarm_code", secretCode);
				editor.commit();

				//start thumb print activity
				Intent intent = new Intent(mActivity, ThumbTestActivity.class);
				// Passes registering=true as an extra for ThumbTestActivity to read.
				intent.putExtra("registering", true);
				startActivity(intent);

			}

		});
		
		LifeLineEnterpriseApp.updateRegistrationStep(2);
	}

	/**
	 * Finishes the last instance that ran onCreate, if there is one; before any onCreate it does
	 * nothing.
	 */
	public static void finishActivity() {
		if (mActivity != null) {
			mActivity.finish();
		}
	}


}
