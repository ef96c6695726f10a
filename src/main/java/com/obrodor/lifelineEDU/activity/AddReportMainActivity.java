/*
 * Collects one report and posts it. Tapping the location line opens PickAddressActivity, whose
 * result fills lat and lon. The submit button checks that a place and a non-blank message are
 * present before sendReport builds the JSON body. sendReport reverse-geocodes the place into
 * address fields, shows the app-wide progress dialog and queues a POST on the shared Volley queue,
 * and its listeners dismiss that dialog. The location client connects in onStart and disconnects
 * in onStop, so the last-known fix is read only while the screen is visible.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.common.api.GoogleApiClient;
import com.localytics.android.Localytics;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report form for the kind in the "report_type" extra: the place (picked on the map with
 * PickAddressActivity, starting at the last known location), a message and whether to post
 * anonymously. Sent with POST report; on success the report menu closes too.
 */
public class AddReportMainActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult matches to pick out the picker's result.
	 */
	static final int PICK_ADDRESS = 1;

	Activity mActivity;
	SharedPreferences settings;
	String reportType;
	/**
	 * Kept as strings, as the picker returns them. The empty string means no place has been chosen
	 * yet, which both click handlers test.
	 */
	String lat = "", lon = "";
	TextView locationTV;
	EditText messageET;
	CheckBox anonymousCB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_report_main);
		mActivity = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Add a Report");
		Localytics.tagScreen("Add Report Form Viewed");

		// The same preferences file the Application writes through its editor; read here for
		// organization_id and member_id.
		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
		reportType = getIntent().getStringExtra("report_type");

		// Built here but connected only in onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();

		locationTV = (TextView) findViewById(R.id.report_location);
		messageET = (EditText) findViewById(R.id.report_message);
		anonymousCB = (CheckBox) findViewById(R.id.report_anonymous);

		locationTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, PickAddressActivity.class);
				// May be null while the client is not yet connected or no fix exists.
				mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				// A place already picked reopens the picker there, taking precedence over the
				// current fix.
				if (!lat.equals("")) {
					intent.putExtra("lat", Double.parseDouble(lat));
					intent.putExtra("lon", Double.parseDouble(lon));
				} else if (mCurrentLocation != null) {
					intent.putExtra("lat", mCurrentLocation.getLatitude());
					intent.putExtra("lon", mCurrentLocation.getLongitude());
				} else {
					// No pick and no fix yet: the picker opens where a missing lat/lon reads, 0.0.
					intent.putExtra("lat", 0.0);
					intent.putExtra("lon", 0.0);
				}
				startActivityForResult(intent, PICK_ADDRESS);
			}
		});

		Button submitButton = (Button) findViewById(R.id.submit_report_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lat.equals("")) {
					locationTV.setError("Please Choose Location");
				} else if (messageET.getText().toString().trim().equals("")) {
					messageET.setError("Please Enter Message");
				} else {
					sendReport();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	public void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_ADDRESS && resultCode == RESULT_OK) {
			// The picker hands back lat and lon as strings, and the location line shows them as
			// "lat, lon".
			lat = data.getStringExtra("lat");
			lon = data.getStringExtra("lon");
			// Clears the error that a submit without a place set.
			locationTV.setError(null);
			locationTV.setText(lat + ", " + lon);
		}
	}

	private void sendReport() {
		JSONObject jObject = new JSONObject();
		try {
			// organization_id falls back to "1" and member_id to an empty string when they are not
			// stored.
			jObject.put("organization_id", settings.getString("organization_id", "1"));
			jObject.put("member_id", settings.getString("member_id", ""));
			jObject.put("type", reportType);
			jObject.put("message", messageET.getText().toString());
			jObject.put("lat", lat);
			jObject.put("lon", lon);
			jObject.put("anonymous", anonymousCB.isChecked() ? "1" : "0");
			// A JSONException skips the remaining puts, but the request below is still sent with
			// whatever was added.
			putAddress(jObject);
		} catch (JSONException e) {
			Log.e("JSONException", e.toString());
		}

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				LifeLineEnterpriseApp.API_URL + "report", jObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LifeLineEnterpriseApp.get().dismissProgressDialog();
						Map<String, String> values = new HashMap<String, String>();
						values.put("Type", reportType);
						Localytics.tagEvent("Report Added", values);
						// Closes the report menu screen as well as this form, so the user returns
						// past both.
						AddReportActivity.finishActivity();
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LifeLineEnterpriseApp.get().dismissProgressDialog();
						Crouton.makeText(mActivity, "Report could not be sent. Try again.", Style.ALERT).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}
		};
		// The dialog is shown before queuing, so the listeners always have one to dismiss.
		LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Sending Report...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(request);
	}

	/** The address of the chosen place, reverse-geocoded; empty where the geocoder has none. */
	private void putAddress(JSONObject jObject) throws JSONException {
		// Each field stays empty when the geocoder returns nothing, throws IOException, or the
		// address lacks that part.
		String address = "", city = "", state = "", zip = "";
		try {
			List<Address> addresses = new Geocoder(this, Locale.getDefault())
					.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), 1);
			if (addresses != null && addresses.size() > 0) {
				Address a = addresses.get(0);
				address = a.getAddressLine(0) == null ? "" : a.getAddressLine(0);
				city = a.getLocality() == null ? "" : a.getLocality();
				state = a.getAdminArea() == null ? "" : a.getAdminArea();
				zip = a.getPostalCode() == null ? "" : a.getPostalCode();
			}
		} catch (IOException e) {
			Log.e("Geocoder", e.toString());
		}
		jObject.put("address", address);
		jObject.put("city", city);
		jObject.put("state", state);
		jObject.put("zip", zip);
	}
}
