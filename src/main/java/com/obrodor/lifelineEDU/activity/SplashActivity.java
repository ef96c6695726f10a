package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. After a two-second delay it routes on the stored registration_progress value.
 */
public class SplashActivity extends BaseActivity {

	Activity mActivity;
	SharedPreferences settings;

	Handler handler;
	Thread thread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS",
				Context.MODE_PRIVATE);
		
		ParseAnalytics.trackAppOpened(getIntent());

		mActivity = this;

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//Handler/Thread for Splash page display delay
		handler = new Handler();
		
		// The delay runs on a background thread. Routing is posted to the handler created here on
		// the main thread, so activity calls run on the UI thread. An interrupt skips routing
		// entirely; onPause interrupts it, and each onResume creates a new handler and thread.
		thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					handler.post(new Runnable() {
						@Override
						public void run() {
							
							//Registration State Check
							if (settings.getString("registration_progress", "")
									.equals("Done")) {
								//Open a deep link if one was passed, otherwise check for a running timer
								if (!settings.getString("member_id", "0").equals("0")) {
									Intent intentDeepLink = getIntent();
									Uri uri = intentDeepLink.getData();
									if (uri != null && uri.getPathSegments().size() > 1) {
										Intent intent = new Intent(SplashActivity.this,
												MainActivity.class);
										// Takes the second path segment of the link; a shorter
										// link opens the app as if it had none.
										intent.putExtra("deeplink", uri.getPathSegments().get(1));
										startActivity(intent);
										finish();
									} else {
										checkForRunningTimer(settings.getString("member_id", "0"));
									}
								} else {
	
									checkForRunningTimer(settings.getString("member_id", "0"));
								}
							} else if (settings.getString("registration_progress", "")
									.equals("Verify")) {
								Intent intent = new Intent(SplashActivity.this,
										VerifyActivity.class);
								startActivity(intent);
								finish();
							} else if (settings.getString("registration_progress", "")
									.equals("Set Disarm")) {
								Intent intent = new Intent(SplashActivity.this,
										DisarmCreateActivity.class);
								startActivity(intent);
								finish();
							} else if (settings.getString("registration_progress", "")
									.equals("Profile")) {
								// HIDE_BACK is set only for the Profile, Test and Lifelines
								// stages, before their screens open.
								LifeLineEnterpriseApp.HIDE_BACK = true;
								Intent intent = new Intent(SplashActivity.this,
										ProfileActivity.class);
								intent.putExtra("edit", false);
								startActivity(intent);
								finish();
							} else if (settings.getString("registration_progress", "")
									.equals("Test")) {
								LifeLineEnterpriseApp.HIDE_BACK = true;
								Intent intent = new Intent(SplashActivity.this,
										ThumbTestActivity.class);
								intent.putExtra("registering", true);
								startActivity(intent);
								finish();
							} else if (settings.getString("registration_progress", "")
									.equals("Lifelines")) {
								LifeLineEnterpriseApp.HIDE_BACK = true;
								Intent intent = new Intent(SplashActivity.this,
										LifeLineActivity.class);
								startActivity(intent);
								finish();
							} else {
								Intent intent = new Intent(SplashActivity.this,
										WalkthroughActivity.class);
								startActivity(intent);
								finish();
							}
	
						}
					});
				} catch (InterruptedException e) {
				}
			}
		};

		thread.start();
		
		//Localytics open session
		Localytics.openSession();
		
		//Tag app open event
		Localytics.tagEvent("AppOpen");
	}

	@Override
	protected void onPause() {
		super.onPause();
		thread.interrupt();
	}

	//Asks the server for an active timer alert via GET request
	private void checkForRunningTimer(String member_id) {

		// GET member/{id}/active/alert, sent with the X-Auth-Token header.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				LifeLineEnterpriseApp.API_URL + "member/" + member_id + "/active/alert",
	 			null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d("response", response.toString());
						// An "id" key marks an active alert. Here the timer extra carries
						// seconds_remaining, while SetTimerActivity puts minutes under the same
						// key. restart_timer is set only on this path.
						if (response.has("id")) {
							Intent intent = new Intent(mActivity,DisarmActivity.class);

							try {
								intent.putExtra("alert_id",
										response.getString("alert_id"));
								intent.putExtra("lat",
										response.getDouble("lat"));
								intent.putExtra("lon",
										response.getDouble("lon"));
								intent.putExtra("timer",
										response.getInt("seconds_remaining"));
								intent.putExtra("restart_timer", true);
								startActivity(intent);
								finish();
							} catch (JSONException e) {
								Intent mainIntent = new Intent(SplashActivity.this,
										MainActivity.class);
								startActivity(mainIntent);
								finish();
								
							}

						} else { //No Active Timer Response
							Intent intent = new Intent(SplashActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("Error.Response", "" + error.toString());
						// Without an answer no timer is resumed, and the app opens as usual.
						Intent intent = new Intent(SplashActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}

		};
		LifeLineEnterpriseApp.get().getRequestQueue().add(jsObjRequest);
	}

}
