/*
 * Loads the organization list from the API and shows it in a list that filters as the user types.
 * The user picks one organization; its id is saved to shared preferences and its name goes back to
 * the caller as the activity result. The fetched list and the filtered list shown on screen are
 * kept in two fields, and the filtered list is what click positions index into.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.adapter.OrganizationListAdapter;
import com.obrodor.lifelineEDU.model.Organization;
import com.obrodor.lifelineEDU.util.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationsActivity extends BaseActivity {

	Activity mActivity;
	/**
	 * oList holds every fetched organization in server order; currentList holds the subset now
	 * shown. Every adapter here is built from currentList's contents, so list positions index into
	 * currentList.
	 */
	ArrayList<Organization> oList = new ArrayList<Organization>();
	ArrayList<Organization> currentList = new ArrayList<Organization>();
	ListView organizationsListView;
	EditText searchET;
	OrganizationListAdapter oListAdapter;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	Handler handler;
	Thread thread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organizations);
		
		mActivity = this;
		
		setTitle("Select Organization");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS",MODE_PRIVATE);
		editor = settings.edit();

		organizationsListView = (ListView) findViewById(R.id.organizations_list);
		organizationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position refers to the filtered list, so currentList is used here, not
				// oList. Example: after filtering to one match, position 0 is that match, not the
				// first fetched item.
				editor.putString("organization_id", currentList.get(position).id);
				editor.commit();
				
				Intent returnIntent = new Intent();
				// Only the name travels back in the intent; the id reaches other code through the
				// "organization_id" preference.
				returnIntent.putExtra("organization_name",currentList.get(position).name);
				setResult(RESULT_OK,returnIntent);

				finish();
			}
        });
		
		searchET = (EditText) findViewById(R.id.search_orgs);
		searchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateViewBasedOnSearch(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});

		getOrganizations();
	}
	
	private void getOrganizations() {
	    // A GET to API_URL + "organizations" with no body; the response must be a JSON array.
	    JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, LifeLineEnterpriseApp.API_URL+"organizations", null,
		   new Response.Listener<JSONArray>() {
			   @Override
			   public void onResponse(JSONArray response) {
				   LifeLineEnterpriseApp.get().dismissProgressDialog();
				   try {
					   for (int i=0; i < response.length(); i++) {
						   // Each element must have string fields "id" and "name". A missing field
						   // throws JSONException, which ends the loop; the adapter lines below
						   // are then skipped.
						   JSONObject obj = response.getJSONObject(i);
						   Organization o = new Organization();
						   o.id = obj.getString("id");
						   o.name = obj.getString("name");
						   oList.add(o);
					   }
					   
					   // For a moment currentList is the same object as oList. The search call
					   // just below replaces it with a new list.
					   currentList = oList;
					   oListAdapter = new OrganizationListAdapter(mActivity,oList);
					   organizationsListView.setAdapter(oListAdapter);
					   // A search typed while the list loaded applies to it now.
					   updateViewBasedOnSearch(searchET.getText().toString());
				   } catch (JSONException e) {
					   e.printStackTrace();
				   }
		   	   }
		   }, new Response.ErrorListener() {
			   @Override
			   public void onErrorResponse(VolleyError response) {
				   LifeLineEnterpriseApp.get().dismissProgressDialog();
				   Log.d("Error.Response", response.toString() + "");
			   }
		   }
		   ) {
	           @Override
	           public Map<String, String> getHeaders() throws AuthFailureError { 
	                Map<String, String> params = new HashMap<String, String>();  
	                // The auth token travels as a request header.
	                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
	                
	                return params;  
	           }  
	       }; 
	    
	    // The dialog is shown before the request is queued, so it is already open when either
	    // callback dismisses it.
	    LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Loading Organizations...");
	    LifeLineEnterpriseApp.get().getRequestQueue().add(request);
	}
	
	public void updateViewBasedOnSearch(String searchText) {
		// Case-insensitive substring match on the name, kept in fetch order, with a new adapter
		// for each keystroke. Example: "TECH" keeps "Georgia Tech", because "georgia tech"
		// contains "tech". Empty text keeps every item, since any string contains "".
		currentList = new ArrayList<Organization>();
		for (Organization o : oList) {
			if (o.name.toLowerCase().contains(searchText.toLowerCase()))
				currentList.add(o);
		}
		
		oListAdapter = new OrganizationListAdapter(mActivity,currentList);
		organizationsListView.setAdapter(oListAdapter);
	}
	
}
