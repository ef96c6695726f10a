/*
 * Shows a support form with a topic spinner and a free-text feedback field. The spinner lists a
 * fixed "Choose a Topic" placeholder followed by topics from an app-wide comma-separated string.
 * On submit it tags analytics and builds JSON from the stored member id, the selected topic text
 * and the feedback. It then shows a progress dialog and queues a POST with the auth token header
 * to the support endpoint. Both callbacks dismiss the dialog. Success shows a confirmation that
 * closes the screen, and failure shows an alert notice and leaves the form open for another try.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportRequestActivity extends BaseActivity {

	EditText feedbackET;
	Button submitButton;
	Activity mActivity;
	/**
	 * Index 0 is always the placeholder. The adapter is built from this same list, so a spinner
	 * position indexes it directly.
	 */
	ArrayList<String> topicList = new ArrayList<String>();
	SharedPreferences settings;
	Spinner topicSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_request);
		mActivity = this;

		TagManager tagManager = TagManager.getInstance(this);
	    DataLayer dataLayer = tagManager.getDataLayer();

	    dataLayer.pushEvent("openScreen", DataLayer.mapOf(
	        "screenName", "support"));
	    
	    dataLayer.pushEvent("interaction", DataLayer.mapOf(
	        "eCategory", "help viewed",
	        "eAction", "support page"));

		setTitle("Support Form");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS",
				Context.MODE_PRIVATE);

		feedbackET = (EditText) findViewById(R.id.feedback_edittext);
		topicSpinner = (Spinner) findViewById(R.id.topic_spinner);

		submitButton = (Button) findViewById(R.id.submit_button);

		topicList.add("Choose a Topic");
		
		// SUPPORT_TOPICS is comma-separated. StringTokenizer drops empty entries, so "a,,b" yields
		// two topics. When it is null, the spinner holds the placeholder alone.
		if (LifeLineEnterpriseApp.SUPPORT_TOPICS != null) {
			StringTokenizer st = new StringTokenizer(LifeLineEnterpriseApp.SUPPORT_TOPICS, ",");
			while (st.hasMoreTokens()) {
			    topicList.add(st.nextToken());
			}
		}
		SpinnerAdapter adapter = new SpinnerAdapter(this,topicList);
		
		topicSpinner.setAdapter(adapter);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendSupportRequest();
			}
		});

	}
	
	private void sendSupportRequest() {
		
		//Localytics
		Localytics.tagEvent("Support Request"); 
		
		TagManager tagManager = TagManager.getInstance(this);
	    DataLayer dataLayer = tagManager.getDataLayer();
	    dataLayer.pushEvent("interaction", DataLayer.mapOf(
	        "eCategory", "support request",
	        "eAction", "submit",
	        "eLabel", "additional detail"));
	    
		JSONObject jObject = new JSONObject();
		// If a put fails, the exception is only logged and the request is still sent with whatever
		// fields were already set.
		try {
			jObject.put("member_id",
					settings.getString("member_id", ""));
			// The position maps straight into topicList, so position 0 sends the placeholder text
			// itself as the topic.
			jObject.put("topic",
					topicList.get(topicSpinner.getSelectedItemPosition()));
			jObject.put("feedback", feedbackET.getText().toString());
		} catch (JSONException exception) {
			Log.e("JSONException", exception.toString());
		}

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, LifeLineEnterpriseApp.API_URL + "support",
				jObject, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LifeLineEnterpriseApp.get().dismissProgressDialog();
						confirmSent();

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LifeLineEnterpriseApp.get().dismissProgressDialog();
						Log.d("Error.Response", "" + error.toString());
						Crouton.makeText(mActivity, "Error communicating with server.", Style.ALERT).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}

		};
		// The dialog is shown before the request is queued, so neither callback can try to dismiss
		// it before it exists.
		LifeLineEnterpriseApp.get().setProgressDialog(mActivity,
				"Sending Feedback...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(jsObjRequest);

	}

	private void confirmSent() {

		// Not cancelable, so the dialog can only be dismissed with OK, which also closes the form.
		new AlertDialog.Builder(this)
				.setTitle("Support Request Sent!")
				.setMessage("Thank you for providing your feedback.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
	}

}
