/*
 * Screen that lets a member link one wearable device ID to their account or remove the existing
 * link, talking to the server through Volley requests on the app-wide queue. onCreate builds the
 * type list, wires the button and help link, then calls checkIfLinked, whose reply decides the
 * starting state. All three requests read member_id from the shared preferences, send the auth
 * token header, show a progress dialog before queuing and dismiss it in their callbacks.
 * toggleInfo is the only method that assigns the linked flag and swaps the widgets, and the
 * button's click handler reads that flag to choose between linkWearable and removeLink.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.adapter.SpinnerAdapter;
import com.obrodor.lifelineEDU.util.JsonArrayRequest;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearableActivity extends BaseActivity{

	Spinner wearableTypeSpinner;
	EditText deviceIDET, confirmDeviceIDET;
	Button linkWearableButton;
	TextView helpText, infoText;
	/**
	 * Position 0 always holds the placeholder "Wearable Type", and the configured types follow it,
	 * so a spinner position is also an index into this list.
	 */
	ArrayList<String> typeList = new ArrayList<String>();
	/**
	 * Kept so the anonymous listeners and request callbacks can pass this activity as a Context.
	 */
	Activity mActivity;
	/**
	 * ID of the currently linked device, filled from server replies; removeLink builds its delete
	 * URL from it, so it must be set before unlinking.
	 */
	String deviceID = "";
	/**
	 * True while the screen shows a linked device; only toggleInfo changes it, and it decides what
	 * the button does.
	 */
	boolean linked = false;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wearable);
		mActivity = this;

		TagManager tm = TagManager.getInstance(this);
		DataLayer dataLayer = tm.getDataLayer();

		// Records a screen-view event in the Tag Manager data layer.
		dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "wearable"));

		setTitle("Wearable Link");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
		editor = settings.edit();

		typeList.add("Wearable Type");

		wearableTypeSpinner = (Spinner) findViewById(R.id.wearable_type_spinner);
		// With no configured types the spinner gets no adapter and typeList keeps only the
		// placeholder; the click handler then accepts that placeholder as the type.
		if (LifeLineEnterpriseApp.WEARABLE_TYPES != null) {
			// For example, a setting of "Watch,Band" gives the list placeholder, Watch, Band.
			StringTokenizer st = new StringTokenizer(LifeLineEnterpriseApp.WEARABLE_TYPES, ",");
			while (st.hasMoreTokens()) {
				typeList.add(st.nextToken());
			}
			SpinnerAdapter adapter = new SpinnerAdapter(this, typeList);
			wearableTypeSpinner.setAdapter(adapter);
		}

		infoText = (TextView) findViewById(R.id.info_text);

		deviceIDET = (EditText) findViewById(R.id.device_id_edittext);
		confirmDeviceIDET = (EditText) findViewById(R.id.confirm_device_id_edittext);

		linkWearableButton = (Button) findViewById(R.id.save_changes_button);
		linkWearableButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When unlinked, the input is validated and linked; when linked, the same button
				// unlinks.
				if (!linked) {
					Localytics.tagEvent("Wearable Linked");
					
					TagManager tm = TagManager.getInstance(mActivity);
					DataLayer dataLayer = tm.getDataLayer();

					dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "account", "eAction", "wearable linked"));
					
					String deviceID = deviceIDET.getText().toString();
					String confirmDeviceID = confirmDeviceIDET.getText().toString();
					
					// The checks run in order, so only the first problem gets an error: a blank
					// ID, then a mismatch with the confirmation field.
					if(deviceID.equals("")) {
						deviceIDET.setError("Device ID can't be blank.");
					} else if (!deviceID.equals(confirmDeviceID)) {
						confirmDeviceIDET.setError("Device ID's must match.");				
					} else {
						int index = wearableTypeSpinner.getSelectedItemPosition();
						// With no adapter the spinner reports position -1, which is clamped to the
						// placeholder slot so typeList.get cannot fail.
						if(index < 0) {
							index = 0;
						}
						String type = typeList.get(index);
						// The placeholder is refused only when real types exist; with the list
						// placeholder, Watch, Band, position 0 shows an alert, while with the
						// placeholder alone it is sent as the type.
						if(index == 0 && typeList.size() > 1) {
							Crouton.showText(mActivity, "Please select a wearable type.", Style.ALERT);
						} else {
							linkWearable(deviceID, type);
						}
					}
				} else {
					removeLink();
				}
			}

		});
		helpText = (TextView) findViewById(R.id.help_text);

		// The whole help text is underlined, tinted and made clickable; a tap opens the help page
		// in whatever app handles ACTION_VIEW for that address.
		SpannableString sa = new SpannableString(helpText.getText().toString());

		sa.setSpan(new UnderlineSpan(), 0, sa.length(), 0);
		sa.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.llr_primary_button_blue)), 0, sa.length(), 0);
		sa.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View arg0) {
				String url = "http://wearable-help.example/watch";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

		}, 0, sa.length(), 0);

		helpText.setText(sa);
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		helpText.setMovementMethod(LinkMovementMethod.getInstance());
		// Until the reply calls toggleInfo, linked stays false, so the button links.
		checkIfLinked();
	}

	/**
	 * The server is asked for the member's devices, and only the first array element is read: a
	 * device_id there means linked. An empty array makes getJSONObject(0) throw, which is caught
	 * and printed, so toggleInfo is not called; on a network error only the dialog is dismissed
	 * and the screen is left as it is.
	 */
	private void checkIfLinked() {
		String memberID = settings.getString("member_id", "");

		JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Request.Method.GET, LifeLineEnterpriseApp.API_URL + "member/" + memberID + "/devices", null, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray responseArray) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				try {
					JSONObject response = responseArray.getJSONObject(0);
					Log.d("response", response.toString());

					if (response.has("device_id")) {
						deviceID = response.getString("device_id");
						toggleInfo(true);
					} else {
						toggleInfo(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				Log.d("Error.Response", "" + response.toString());
			}

		}) {

			// Volley asks for headers when it sends the request, so the token is read then, not
			// when the request object is built.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}
		};

		// Shown before the request is queued; both callbacks dismiss it.
		LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Checking for Linked Wearable Devices...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(jsonArrayReq);
	}
	
	/**
	 * Deletes the link for the stored deviceID. Any reply carrying a status key counts as success,
	 * whatever its value; a reply without it keeps the linked view and shows an error, and a
	 * network error only dismisses the dialog.
	 */
	private void removeLink() {
		String memberID = settings.getString("member_id", "");

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, LifeLineEnterpriseApp.API_URL + "member/" + memberID + "/devices/" + deviceID + "/delete", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				Log.d("response", response.toString());

				if (response.has("status")) {
					toggleInfo(false);
					Crouton.makeText(mActivity, "Your wearable device has been unlinked.", Style.CONFIRM).show();
				} else {
					toggleInfo(true);
					Crouton.makeText(mActivity, "Error when unlinking.", Style.ALERT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				Log.d("Error.Response", "" + response.toString());
			}

		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}
		};

		LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Unlinking...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(jsonObjReq);
	}

	/**
	 * Posts member_id, type and device_id to the member's devices. Success needs an id key in the
	 * first array element; deviceID is then taken from the reply's device_id, not from the typed
	 * text, and the view switches to linked. A reply without id, a parse error or a network
	 * failure shows the failure message and leaves the form as it was.
	 */
	private void linkWearable(String dId, String deviceType) {
		String memberID = settings.getString("member_id", "");
		JSONObject jObject = new JSONObject();

		try {
			jObject.put("member_id", memberID);
			jObject.put("type", deviceType);
			jObject.put("device_id", dId);
		} catch (JSONException e1) {
			// A failed put is only logged; the request is still sent with whatever fields were
			// added.
			Log.e("JSONException", e1.toString());
		}

		JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Request.Method.POST, LifeLineEnterpriseApp.API_URL + "member/" + memberID + "/devices", jObject, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray responseArray) {				
				LifeLineEnterpriseApp.get().dismissProgressDialog();

				try {
					JSONObject response = responseArray.getJSONObject(0);
					Log.d("response", response.toString());

					if (response.has("id")) {
						Crouton.makeText(mActivity, "Your wearable device has been linked with your account.", Style.CONFIRM).show();

						deviceID = response.getString("device_id");
						toggleInfo(true);
					} else {
						Crouton.makeText(mActivity, "Device failed to link.", Style.ALERT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Crouton.makeText(mActivity, "Device failed to link.", Style.ALERT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				Crouton.makeText(mActivity, "Device failed to link.", Style.ALERT).show();
				Log.d("Error.Response", "" + response.toString());
			}

		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}
		};

		LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Linking Wearable Device...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(jsonArrayReq);
	}
	
	/**
	 * linked hides the inputs and shows deviceID; unlinked clears both fields, resets the spinner
	 * to the placeholder and shows the inputs again. Call it after deviceID is updated, since the
	 * linked text reads it.
	 */
	private void toggleInfo(boolean linked) {
		this.linked = linked;
		
		if(linked) {
			linkWearableButton.setText("Unlink Wearable");
			linkWearableButton.setBackgroundResource(R.drawable.selector_red_button);
			infoText.setText("Linked Wearable Device ID:\n" + deviceID);
			// INVISIBLE keeps this field's space in the layout while the other inputs collapse
			// with GONE.
			deviceIDET.setVisibility(View.INVISIBLE);
			confirmDeviceIDET.setVisibility(View.GONE);
			wearableTypeSpinner.setVisibility(View.GONE);
		} else {
			linkWearableButton.setText("Link Wearable");
			linkWearableButton.setBackgroundResource(R.drawable.selector_primary_blue_button);
			infoText.setText("Link your wearable device with your active LifeLine Response account below. Select the device type and enter the device ID provided by the companion wearable app.");
			
			deviceIDET.setText("");
			confirmDeviceIDET.setText("");
			wearableTypeSpinner.setSelection(0);
			deviceIDET.setVisibility(View.VISIBLE);
			confirmDeviceIDET.setVisibility(View.VISIBLE);
			wearableTypeSpinner.setVisibility(View.VISIBLE);
		}
	}
}
