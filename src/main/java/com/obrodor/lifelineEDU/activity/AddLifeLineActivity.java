/*
 * Lets the user enter a LifeLine contact with a name, an optional email and a ten-digit phone,
 * then either creates it or, when launched with extras, edits an existing one. The save button
 * validates the fields in order, then calls createNewLifeLine when lifeLineID is empty and
 * updateLifeLine otherwise. Both methods build a JSON body, show a shared progress dialog and
 * queue a Volley request carrying the X-Auth-Token header. Each response or error listener
 * dismisses that dialog and shows a Crouton message, and the screen finishes only when the reply
 * carries an id. The contacts button leaves this form for MultipleLifeLineActivity.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLifeLineActivity extends BaseActivity {
	/**
	 * Static, and reassigned to the newest instance in onCreate; it is the Context for intents and
	 * Croutons, and the target of finishActivity.
	 */
	static Activity mActivity;
	
	
	Button chooseFromContactsButton;
	Button addContactButton;
	EditText fullNameET;
	EditText emailET;
	EditText phoneET;
	/**
	 * The prefs file supplies member_id for the create request body.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	private final int REQUEST_CHOOSE_IMAGE = 1001;
	TextView orText;
	/**
	 * An empty string means create mode; the extras block replaces it with the id of the LifeLine
	 * being edited.
	 */
	String lifeLineID = "";
	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		setContentView(R.layout.activity_addlifeline);
		
		mActivity = this;
		
		TagManager.getInstance(this).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "add lifeline"));
		
		setTitle("Add a LifeLine");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
		editor = settings.edit();
		
		chooseFromContactsButton = (Button) findViewById(R.id.choose_contacts_button);
		orText = (TextView) findViewById(R.id.contacts_or);
		addContactButton = (Button) findViewById(R.id.add_contacts_button);
		fullNameET = (EditText) findViewById(R.id.full_name_edit_text);
		emailET = (EditText) findViewById(R.id.email_address_edittext);
		phoneET = (EditText) findViewById(R.id.phone_number_edittext);
		
		chooseFromContactsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Localytics.tagEvent("LifeLine Contacts Used");
				Intent multipleIntent = new Intent(mActivity, MultipleLifeLineActivity.class);
				startActivity(multipleIntent);
			}
			
		});
		
		addContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String fullName = fullNameET.getText().toString();
				String email = emailET.getText().toString();
				// Every run of non-digits is stripped before the length check, so "(555) 123-4567"
				// becomes "5551234567", which has length 10 and passes.
				String phone = phoneET.getText().toString().replaceAll("\\D+","");
				// Only the first failing check sets an error, so a blank name hides any phone or
				// email problem. Email is optional: an empty one skips its check.
				if( fullName.length() == 0) {
					fullNameET.setError("Please input the full name.");
				} else if( phone.length() != 10) {
					phoneET.setError("Please input a valid 10 digit phone number.");
				} else if( email.length() > 0 && !isEmailValid(email)) {
					emailET.setError("Please input a valid email.");
				} else {
					if( lifeLineID.equals("")) {
						createNewLifeLine(fullName, email, phone);
					} else 
						updateLifeLine(fullName, email, phone);
				}
				
			}
			
		});
		
        // Any extras switch the screen to edit mode. The fields are prefilled, the contacts import
        // is hidden, and saving goes through updateLifeLine.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	lifeLineID = extras.getString("lifeline_id");
        	fullNameET.setText(extras.getString("lifeline_name"));
        	emailET.setText(extras.getString("lifeline_email"));
        	phoneET.setText(extras.getString("lifeline_phone"));
        	extras.getString("lifeline_image");
        	chooseFromContactsButton.setVisibility(View.GONE);
        	orText.setVisibility(View.GONE);
        	
        	setTitle("Edit LifeLine");
        }
	}
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * POSTs member_id, name, email and phone to API_URL plus "lifeline". The member_id falls back
     * to an empty string when the prefs have none.
     */
    private void createNewLifeLine(String fullName,String email,String phone) {
		JSONObject jObject = new JSONObject();
	    try {
	        jObject.put("member_id", settings.getString("member_id", ""));
	        jObject.put("name",fullName);
	        jObject.put("email", email);
	        jObject.put("phone", phone);
	        
	    } catch (JSONException e) {
	        // A JSONException is only logged, and the request is still sent with whatever fields
	        // were put before it.
	        Log.e("JSONException", e.toString());
	    }
	    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, LifeLineEnterpriseApp.API_URL + "lifeline", jObject, 
	            new Response.Listener<JSONObject>() {
	        @Override
	        public void onResponse(JSONObject response) {
	        	LifeLineEnterpriseApp.get().dismissProgressDialog();
	            Log.d("response",response.toString());
	            // A reply with an id means the LifeLine was created, and the screen closes. A
	            // reply with a response key is shown as a duplicate. A reply with neither only
	            // dismisses the dialog and leaves the form as it is.
	            if( response.has("id") ) {
	            	Crouton.makeText(mActivity, "Added.", Style.CONFIRM).show();
					finish();
	            } else if( response.has("response")) {
	            	Crouton.makeText(mActivity, "LifeLine already exists.", Style.ALERT).show();
	            }
	            	
	    		
	        }
	        }, new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError response) {
	        	// A Volley error keeps the form open with its entry and says so.
	        	LifeLineEnterpriseApp.get().dismissProgressDialog();
	        	Log.d("Error.Response", response.toString() + "");
	        	Crouton.makeText(mActivity, "Error communicating with server.", Style.ALERT).show();
	        }
	    }) {
	        /**
	         * Passing some request headers
	         * */
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	            // Every request from this screen authenticates with the app-wide token through
	            // this header, not through the body.
	            params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
	            return params;
	        }    
	    };
    	
    	// The dialog is shown before the request is queued; each listener dismisses it, so it
    	// closes on success and on failure.
    	LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Adding LifeLine...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(req);
    }
    
    
    /**
     * PUTs to lifeline/ followed by the stored id. The body also carries _method put and, unlike
     * create, no member_id.
     */
    private void updateLifeLine(String fullName,String email,String phone) {
		JSONObject jObject = new JSONObject();
	    try {
	    	jObject.put("_method", "put");
	        jObject.put("name",fullName);
	        jObject.put("email", email);
	        jObject.put("phone", phone);
	        
	    } catch (JSONException e) {
	        Log.e("JSONException", e.toString());
	    }
	    JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, LifeLineEnterpriseApp.API_URL + "lifeline/" + lifeLineID, jObject, 
	            new Response.Listener<JSONObject>() {
	        @Override
	        public void onResponse(JSONObject response) {
	        	LifeLineEnterpriseApp.get().dismissProgressDialog();
	            Log.d("response",response.toString());
	            // Any reply without an id, whatever else it contains, is treated as a failure and
	            // the form stays open.
	            if( response.has("id") ) {
	            	Crouton.makeText(mActivity, "Updated.", Style.CONFIRM).show();
					finish();
	            }	else {
	            	Crouton.makeText(mActivity, "An error has occured.", Style.ALERT).show();
	            }    		
	        }
	        }, new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError response) {
	        	LifeLineEnterpriseApp.get().dismissProgressDialog();
	        	Log.d("Error.Response", response.toString() + "");
	        	// Volley's own error message is shown when it has one; otherwise a generic server
	        	// message is used.
	        	if( response.getMessage() != null) {
	        		Crouton.makeText(mActivity, response.getMessage(), Style.ALERT).show();
	        	} else {
	        		Crouton.makeText(mActivity, "Error communicating with server.", Style.ALERT).show();
	        	}
	        }
	    }) {
	        /**
	         * Passing some request headers
	         * */
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	            params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
	            return params;
	        }    
	    };
    	
    	LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Updating LifeLine...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(req);
    }
    
    /**
     * Static so other code can close the form without holding a reference. It does nothing until
     * an instance has been created, and it finishes only the most recently created one.
     */
    public static void finishActivity() {
    	if( mActivity != null ) {
    		mActivity.finish();
    	}
    }
	
}
