/*
 * Lists the member's LifeLines, which are contacts to alert when something goes wrong, and lets
 * the user add, edit or delete them, then finish onboarding. Each onResume reloads everything with
 * an authenticated GET. That reload rebuilds the rows and the static newContactsList that
 * MultipleLifeLineActivity reads. It also uses LIFELINE_MINIMUM to decide whether the finish
 * button shows and whether back is allowed. Row taps and the add button open AddLifeLineActivity,
 * and a delete reloads by calling onResume directly. The finish button logs analytics, marks
 * registration done in shared preferences, closes the onboarding screens and, unless the screen
 * was opened from accounts, starts MainActivity.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.obrodor.lifelineEDU.lazyloader.ImageLoader;
import com.obrodor.lifelineEDU.model.Contact;
import com.obrodor.lifelineEDU.model.LifeLine;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeLineActivity extends BaseActivity {
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	Activity mActivity;
	Handler handler;
	Thread thread;
	
	LinearLayout lifelineLayout;
	Button addLifelineButton;
	Button finishProfileButton;
	ArrayList<LifeLine> lifelines;
	
	/**
	 * Static so MultipleLifeLineActivity can read it. Every onResume replaces it with a new list
	 * instead of clearing it, so a reference held elsewhere keeps the old list.
	 */
	public static ArrayList<Contact> newContactsList = new ArrayList<Contact>();
	/**
	 * Comma-joined phones of the loaded LifeLines with a trailing comma, e.g.
	 * "5551234567,5559876543,"; it is rebuilt from "" on each reload.
	 */
	public static String listOfPhoneNumbers = "";
	
	/**
	 * True when the screen is opened with the "from_accounts" extra. It switches the analytics
	 * category and decides whether MainActivity is started on finish.
	 */
	boolean fromAccounts;
	ImageLoader imageLoader;
	
	TextView lifeLineInfoText;
	
	@Override
	public void onBackPressed() {
		// Back does nothing while fewer than LIFELINE_MINIMUM LifeLines are loaded. That includes
		// the time before the first server response arrives, when the list is still empty.
		if (lifelines.size()>=LifeLineEnterpriseApp.LIFELINE_MINIMUM) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lifeline);
		mActivity = this;
		
		fromAccounts = false;
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			fromAccounts = extras.getBoolean("from_accounts");
		}
		
		// HIDE_BACK is a one-shot flag: it hides the up arrow for this launch and is reset so
		// later launches show it again.
		if (!LifeLineEnterpriseApp.HIDE_BACK) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			LifeLineEnterpriseApp.HIDE_BACK = false;
		}
		
		lifelines = new ArrayList<LifeLine>();
		
		imageLoader = new ImageLoader(mActivity);
		
		lifeLineInfoText = (TextView) findViewById(R.id.lifeline_info_text);
		lifeLineInfoText.setText("LifeLines are your contacts that will be alerted in the event that something has gone wrong. "+LifeLineEnterpriseApp.LIFELINE_TEXT+" minimally.");
		
		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
		editor = settings.edit();
		
		addLifelineButton = (Button) findViewById(R.id.addlife_line_button);
		finishProfileButton = (Button) findViewById(R.id.finish_profile_button);
		// Stays hidden until a server response shows enough LifeLines.
		finishProfileButton.setVisibility(View.INVISIBLE);
		
		addLifelineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!fromAccounts)
					TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf(
							"eCategory", "lifeline", "eAction", "contact added"));
				
				Intent intent = new Intent(mActivity, AddLifeLineActivity.class);
				startActivity(intent);
			}
		});
		
		finishProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> values = new HashMap<String, String>();
				values.put("Number of LifeLines Added", String.valueOf(lifelines.size()));
				Localytics.tagEvent("LifeLine Added", values);
				
				if (!fromAccounts) {
					long now = System.currentTimeMillis();
					long prev = settings.getLong("registration_time", 0);
					long diff = now - prev;
					// toMinutes truncates, so 90 s gives 1 and reports "Less than 1 minute", and
					// 150 s gives 2 and "2 minutes". A missing registration_time reads as 0, which
					// makes the difference huge and the bucket "5+ minutes".
					long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
					values = new HashMap<String, String>();
					if (diffMinutes <= 1) {
						values.put("Registration Duration", "Less than 1 minute");
					} else if (diffMinutes > 1 && diffMinutes <= 2) {
						values.put("Registration Duration", "2 minutes");
					} else if (diffMinutes > 2 && diffMinutes <= 3) {
						values.put("Registration Duration", "3 minutes");
					} else if (diffMinutes > 3 && diffMinutes <= 4) {
						values.put("Registration Duration", "4 minutes");
					} else if (diffMinutes > 4) {
						values.put("Registration Duration", "5+ minutes");
					}
					Localytics.tagEvent("Registration Complete", values);
					
					TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf(
							"eCategory", "onboarding", "eAction", "lifeline added", "eLabel", "number of lifeline added:"+lifelines.size()));
					TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf(
							"eCategory", "onboarding", "eAction", "registration complete"));
				} else {
					TagManager.getInstance(mActivity).getDataLayer().pushEvent("interaction", DataLayer.mapOf(
							"eCategory", "account", "eAction", "lifeline added", "eLabel", "number of lifeline added:"+lifelines.size()));
				}
				
				// commit() writes synchronously, so the flag is stored before the screens below
				// are closed.
				editor.putString("registration_progress", "Done").commit();
				
				Intent intent = new Intent(mActivity, MainActivity.class);
				// Closes the other onboarding screens through their static finishActivity methods.
				// When fromAccounts is true no new screen is started, so finishing simply drops
				// back to the activity underneath.
				RegisterActivity.finishActivity(); ReRegisterActivity.finishActivity(); DisarmCreateActivity.finishActivity();
				ProfileActivity.finishActivity(); WalkthroughActivity.finishActivity(); VerifyActivity.finishActivity();
				finish();
				
				if (!fromAccounts)
					startActivity(intent);
			}
		});
		
		lifelineLayout = (LinearLayout) findViewById(R.id.lifeline_linear_layout);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Views, list and both static fields are reset before the request, so a reload after
		// returning from AddLifeLineActivity or after a delete does not show duplicate rows.
		lifelineLayout.removeAllViews();
		
		lifelines.clear();
		newContactsList = new ArrayList<Contact>();
		listOfPhoneNumbers = "";
	
		// The member id comes from shared preferences; an absent member_id yields a URL ending in
		// "member/".
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, LifeLineEnterpriseApp.API_URL+"member/"+settings.getString("member_id", ""), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				
				Log.d("response",response.toString());
				// A body without "id" is ignored, which leaves the rows empty after the reset
				// above.
				if(response.has("id")) {
					try {
						JSONArray lifelinesJson = response.getJSONArray("lifelines");
						
						for(int j=0; j<lifelinesJson.length(); j++) {
							
							LifeLine ll = new LifeLine();
							ll.id = lifelinesJson.getJSONObject(j).getString("id");
							ll.name = lifelinesJson.getJSONObject(j).getString("name");
							ll.email = lifelinesJson.getJSONObject(j).getString("email");
							ll.phone = lifelinesJson.getJSONObject(j).getString("phone");
							lifelines.add(ll);
							
							listOfPhoneNumbers += ll.phone + ",";
							
							Contact c = new Contact();
							c.phone = ll.phone;
							c.name = ll.name;
							c.email = ll.email;
							newContactsList.add(c);
							
							lifelineLayout.addView(createLifeLineView(ll));
						}
						
						// The result is stored as has_lifeline in shared preferences. The same
						// count also gates onBackPressed through lifelines.size().
						if (lifelines.size()>=LifeLineEnterpriseApp.LIFELINE_MINIMUM) {
							finishProfileButton.setVisibility(View.VISIBLE);
							editor.putBoolean("has_lifeline", true).commit();
						} else {
							finishProfileButton.setVisibility(View.INVISIBLE);
							editor.putBoolean("has_lifeline", false).commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				Log.d("Error.Response", ""+response.toString());
			}
		}){
			@Override
		    public Map<String, String> getHeaders() throws AuthFailureError {
		        Map<String, String> params = new HashMap<String, String>();
		        params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
		        return params;
		    }
		};
		
		// The dialog is shown before the request is queued, and both listeners dismiss it, so it
		// closes on success and on failure.
		LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Loading...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(request);
		
	}
	
	/**
	 * Inflates one row for ll. Each row's listeners capture their own LifeLine, so tap and
	 * long-press act on that entry.
	 */
	private View createLifeLineView(final LifeLine ll) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_item_lifeline, null);
		
		TextView name = (TextView) rowView.findViewById(R.id.name);
		name.setText(ll.name);
		
		TextView phone = (TextView) rowView.findViewById(R.id.phone);
		phone.setText(ll.phone);
		
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AddLifeLineActivity.class);
				// The extras carry this LifeLine's id and fields into AddLifeLineActivity; the add
				// button opens the same screen without them.
				intent.putExtra("lifeline_id", ll.id);
				intent.putExtra("lifeline_name", ll.name);
				intent.putExtra("lifeline_email", ll.email);
				intent.putExtra("lifeline_phone", ll.phone);
				startActivity(intent);
			}
		});
		
		rowView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showRemoveLifeLineDialog(ll.id);
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		
		return rowView;
	}
	
	/**
	 * Nothing is deleted unless the user confirms; Cancel or tapping outside only dismisses the
	 * dialog.
	 */
	private void showRemoveLifeLineDialog(final String ll_id) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setTitle("Delete?")
		.setCancelable(true)
		.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		})
		.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				deleteLifeLine(ll_id);
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.show();
	}
	
	private void deleteLifeLine(String id) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, LifeLineEnterpriseApp.API_URL+"lifeline/"+id, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				// Calling onResume directly reloads the list from the server so the removed row
				// disappears. On failure the shown list is left as it was.
				onResume();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError response) {
				LifeLineEnterpriseApp.get().dismissProgressDialog();
				Log.d("Error.Response", ""+response.toString());
			}
		}){
			@Override
		    public Map<String, String> getHeaders() throws AuthFailureError {
		        Map<String, String> params = new HashMap<String, String>();
		        params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
		        return params;
		    }
		};
		
		LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Deleting LifeLine...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(request);
	}
	
	

}
