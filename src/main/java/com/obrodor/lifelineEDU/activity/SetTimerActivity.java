/*
 * Lets the user arm a countdown alert. A tap on start first checks for a known location and a
 * positive whole number of minutes. It then builds a "timer" JSON message and hands it to the
 * app's send task. After that it opens DisarmActivity with the same alert id, coordinates and
 * minutes, and closes itself. The location client is built in onCreate, connected in onStart and
 * disconnected in onStop, and the tap handler reads from it in between. Analytics events are
 * pushed when the screen opens and when a timer starts.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTimerActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	Activity mActivity;

	SharedPreferences settings;
	SharedPreferences.Editor editor;

	Button startTimerButton;

	EditText timerMinutesET;

	/**
	 * Created once per onCreate, so the message sent and the intent for DisarmActivity carry the
	 * same alert id.
	 */
	UUID uniqueKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_timer);
		mActivity = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TagManager tagManager = TagManager.getInstance(this);
	    DataLayer dataLayer = tagManager.getDataLayer();

	    dataLayer.pushEvent("openScreen", DataLayer.mapOf(
	        "screenName", "timer mode"));

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS",
				Context.MODE_PRIVATE);
		editor = settings.edit();

		uniqueKey = UUID.randomUUID();
		
		
		
		
		timerMinutesET = (EditText) findViewById(R.id.timer_minutes_text);

		WifiManager wifi = (WifiManager) SetTimerActivity.this
				.getSystemService(WIFI_SERVICE);

		// Wi-Fi being off only shows an info notice; arming is not blocked.
		if (!wifi.isWifiEnabled()) {
			Crouton.makeText(mActivity,
					"Turning on WIFI increases GPS accuracy.", Style.INFO)
					.show();

		}

		startTimerButton = (Button) findViewById(R.id.start_timer_button);
		startTimerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reads the last location the client knows at the moment of the tap. The client
				// connects in onStart and disconnects in onStop; without a fix nothing is sent.
				mCurrentLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi
						.getLastLocation(mGoogleApiClient) : null;
				if (mCurrentLocation == null) {
					Crouton.makeText(mActivity, "Your location is needed. Please turn on location services.", Style.ALERT).show();
					return;
				}
				
				// Stays null only on paths that return early, so every message that gets built
				// carries "armed".
				String status = null;

				try {
					// parseInt throws on empty text, non-digits or a value beyond int range, and
					// the catch below shows the same notice as for zero. For example "0" takes the
					// else branch and "abc" takes the catch; both return before anything is sent.
					if (Integer.parseInt(timerMinutesET.getText().toString()) > 0) {
						status = "armed";
					} else {
						Crouton.makeText(mActivity,
								"Please enter a value greater than 0.",
								Style.ALERT).show();
						return;
					}
				} catch (Exception e) {
					Crouton.makeText(mActivity,
							"Please enter a value greater than 0.",
							Style.ALERT).show();
					return;
				}
				
				// A JSONException here is only logged, and the code still goes on to open
				// DisarmActivity.
				try {
					JSONObject jObj = new JSONObject();

					
					jObj.put("type", "timer");
					jObj.put("alert_id", uniqueKey.toString());
					jObj.put("organization_id",
							settings.getString("organization_id", ""));
					jObj.put("member_id", settings.getString("member_id", ""));
					jObj.put("status", status);
					jObj.put("lat", mCurrentLocation.getLatitude());
					jObj.put("lon", mCurrentLocation.getLongitude());
					// The field is parsed again here and below; the check above guarantees these
					// parses succeed.
					jObj.put("minutes", Integer.parseInt(timerMinutesET
							.getText().toString()));

					LifeLineEnterpriseApp.get().new SendMessageTask().execute(jObj);
				} catch (JSONException e) {
					Log.e("SQS Message Error", e.toString());
				}
				Intent intent = new Intent(mActivity, DisarmActivity.class);
				intent.putExtra("alert_id", uniqueKey.toString());
				intent.putExtra("lat", mCurrentLocation.getLatitude());
				intent.putExtra("lon", mCurrentLocation.getLongitude());
				intent.putExtra("timer",
						Integer.parseInt(timerMinutesET.getText().toString()));
				
				//Localytics timer mode tracking
				int timerValue = Integer.parseInt(timerMinutesET.getText().toString());
				Map<String, String> values = new HashMap<String, String>();
				// Buckets have inclusive upper bounds, and the value is already at least 1. For
				// example 5 gives "0-5 minutes", 7 gives "5-10 minutes" and 16 gives "15+
				// minutes".
				if (timerValue <= 5) {
					values.put("Time", "0-5 minutes");
				} else if (timerValue > 5 && timerValue <= 10) {
					values.put("Time", "5-10 minutes");
				} else if (timerValue > 10 && timerValue <= 15) {
					values.put("Time", "10-15 minutes");
				} else if (timerValue > 15) {
					values.put("Time", "15+ minutes");
				}
				Localytics.tagEvent("Timer Mode Start", values);

				TagManager tagManager = TagManager.getInstance(mActivity);
				DataLayer dataLayer = tagManager.getDataLayer();

				dataLayer.pushEvent("interaction", DataLayer.mapOf(
						"eCategory", "timer mode",
						"eAction", "timer mode start",
						"eLabel", "timer minutes: " + timerValue));
				
				// Stores the arm moment in epoch milliseconds under this key, not a length. commit
				// writes synchronously before the screen closes.
				editor.putLong("timer_mode_duration",System.currentTimeMillis()).commit();

				startActivity(intent);
				// Finishing removes this screen from the back stack, so going back from
				// DisarmActivity does not return here.
				finish();

			}
		});

	}

	@Override
	public void onConnected(Bundle dataBundle) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A resolvable failure starts the system resolution flow with request code 9000; otherwise
		// only the error code is logged.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, 9000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			Log.d("connectionResult", "" + result.getErrorCode());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The resolution result is matched but nothing is done with it, and no reconnect is
		// attempted here.
		case 9000:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		// Disconnects before super.onStop, pairing with the connect call in onStart.
		mGoogleApiClient.disconnect();
		super.onStop();
	}

}
