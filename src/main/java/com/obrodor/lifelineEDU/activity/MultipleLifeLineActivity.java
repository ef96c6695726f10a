/*
 * Loads the device contacts that have a phone number on a background thread, sorts them by name
 * and shows them in a list. On save it posts LifeLineActivity.newContactsList to the server as the
 * member's LifeLines. The worker thread fills contactsList, then hands over to the UI thread
 * through a Handler created on the main thread; that step builds the adapter and hides the
 * spinner. Saving closes both this screen and AddLifeLineActivity whether the request succeeds or
 * fails.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.adapter.ContactsListAdapter;
import com.obrodor.lifelineEDU.model.Contact;
import com.obrodor.lifelineEDU.util.JsonObjectRequestPassJsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleLifeLineActivity extends BaseActivity {
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	Activity mActivity;
	
	Handler handler;
	Thread thread;
	
	ProgressBar loading;
	/**
	 * Only the worker thread writes this list, and the UI thread reads it only after handler.post,
	 * so the adapter gets the finished, sorted list.
	 */
	ArrayList<Contact> contactsList = new ArrayList<Contact>();
	ListView contactsListView;
	ContactsListAdapter contactAdapter;
	Button saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_multiple_lifeline);
	    mActivity = this;
		
	    setTitle("Choose from Contacts");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
		editor = settings.edit();
		
		loading = (ProgressBar) findViewById(R.id.loading);
		contactsListView = (ListView)findViewById(R.id.contacts_list);
		fetchContactsWithPhoneNumbers();
		
		saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateLifeLines();
			}
		});

	}
	
	private void fetchContactsWithPhoneNumbers() {
		// Created on the main thread because onCreate calls this method, so runnables posted to it
		// run where views may be touched.
		handler = new Handler();
		thread = new Thread() { 
		     @Override 
		     public void run() {
		    	 
			    	 ContentResolver cr = getContentResolver();
			    	 // Every contact row is read, and each one flagged as having a phone number
			    	 // triggers a second query for its phone rows.
			    	 Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			    	 
			    	 if (cur.getCount() > 0) {
			    		 
			    		 while (cur.moveToNext()) {
			    			 String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			    			 String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	
			    			 if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
			    				 Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ id }, null);
			    				 
			    				 // Only the first phone row of a contact is used; any further
			    				 // numbers are ignored.
			    				 if (pCur.moveToFirst()) {
			    					 // Found valid contact with phone.
			    					 Contact contact = new Contact();
			    					 contact.name = name;
			    					 // Keeps only digits and dots, then drops one leading "1": "+1
			    					 // (555) 123-4567" becomes "15551234567" and then
			    					 // "5551234567".
			    					 contact.phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\d.]", "");
			    					 if (contact.phone.startsWith("1"))
			    						 contact.phone = contact.phone.substring(1);
			    					 contactsList.add(contact);
			    				 }
			    				 pCur.close();
			    			 }
			    		 }
			    		 // Sorting by display name happens on the worker thread before the post,
			    		 // so the adapter is built from the already sorted list.
			    		 Collections.sort(contactsList, new Comparator<Contact>() { 
			    			 public int compare(Contact object1, Contact object2) { 
			    				 return object1.name.compareTo(object2.name); 
			    			 } 
			    		 });
			    	 }
			    	 cur.close();
			    	 
			    	 // This runs even when there are no contacts, so the spinner is still hidden
			    	 // and an empty list is shown.
			    	 handler.post(new Runnable() {
			             @Override
			             public void run() {
			            	contactAdapter = new ContactsListAdapter(mActivity, contactsList);
			             	contactsListView.setAdapter(contactAdapter);
			         		loading.setVisibility(View.GONE);
			         		contactsListView.setFastScrollEnabled(true);
			             }
			         });
		     }
		 };
		 thread.start();
	}
	
	private void updateLifeLines() {
		
		JSONArray jArray = new JSONArray();
		
		// The body is built from LifeLineActivity's static newContactsList, which that screen
		// refills with the member's current LifeLines on each resume. Each contact becomes
		// {"name","email","phone"}, and one whose put throws is logged and left out.
		for (Contact c : LifeLineActivity.newContactsList) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("name", c.name);
				jObject.put("email", c.email);
				jObject.put("phone", c.phone);
				jArray.put(jObject);
			} catch (JSONException e) {
				Log.e("JSONException", e.toString());
			}
		}
		
		// Posts the array to member/<member_id>/lifelines with the same X-Auth-Token header as the
		// other screens. The request takes the array as its body and delivers a JSONObject to the
		// listener.
		JsonObjectRequestPassJsonArray request = new JsonObjectRequestPassJsonArray(Request.Method.POST, LifeLineEnterpriseApp.API_URL+"member/"+settings.getString("member_id", "")+"/lifelines", jArray, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				AddLifeLineActivity.finishActivity();
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError response) {
				// A failure closes the same two screens as a success; the error only goes to the
				// log.
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				Log.d("Error.Response", ""+response.toString());
				AddLifeLineActivity.finishActivity();
				finish();
			}
		}){
			@Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	            params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
	            return params;
	        }
		};
		
		LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Updating LifeLines...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(request);
	}

}
