/*
 * Drives a hold-to-arm safety screen in which each status message shares one alert id. Once the
 * location client connects, onConnected sends a "passive" message with the last fix and starts
 * location updates. Pressing anywhere sends "armed", begins a 10-second vibration loop and a
 * repeating server ping. Releasing sends "triggered" and opens DisarmActivity, while back, home or
 * an incoming call sends "cancelled". Moves beyond a distance threshold are sent as PUT requests
 * until the server answers "verified", and the fields status, thumbDown, cancel, uniqueKey and
 * mCurrentLocation carry state between the touch handler, the callbacks and the background
 * threads.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbModeActivity extends BaseActivity implements
		ConnectionCallbacks, OnConnectionFailedListener, LocationListener {

	/**
	 * Assigned on each press from the drawable set on thumbPulseStatic and stopped when the hold
	 * is released with a trigger.
	 */
	AnimationDrawable thumbGif;
	ImageView thumbPulseStatic;
	TextView thumbText;
	/**
	 * Created once per activity instance and used as alert_id in every message, in the PUT URL and
	 * in the extras for DisarmActivity.
	 */
	UUID uniqueKey;
	Vibrator vibrator;
	/**
	 * True from a valid press until release, cancellation or a dialog's OK. It gates the repeating
	 * vibration and the ACTION_UP branch.
	 */
	boolean thumbDown = false;
	Activity mActivity;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * The sender threads read this field when they run, not when they are created, so they send
	 * whatever value it holds at that moment.
	 */
	String status = "";
	Thread thread;
	Handler handler;
	/**
	 * When true, startLocationUpdates does nothing. It is set by onStop or a touch while
	 * disconnected, and cleared by onStart.
	 */
	boolean cancel = false;
	/**
	 * Allows exactly one retry of a failed meta request per activity instance, because it is never
	 * reset.
	 */
	boolean firstPing = false;
	private PhoneStateListener phoneStateListener;
	/**
	 * Overwritten at each press, so a hold's duration is measured from its own ACTION_DOWN.
	 */
	long startTime = System.currentTimeMillis();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		status = "cancelled";
		// The "cancelled" message goes out on a background thread, when there is a fix to send.
		// Location updates are stopped right after it is started, without waiting for it.
		if (mCurrentLocation != null)
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jObj = new JSONObject();
					jObj.put("type", "thumb");
					jObj.put("alert_id", uniqueKey.toString());
					jObj.put("organization_id", settings.getString("organization_id", ""));
					jObj.put("member_id", settings.getString("member_id", ""));
					jObj.put("status", status);
					jObj.put("lat", mCurrentLocation.getLatitude());
					jObj.put("lon", mCurrentLocation.getLongitude());
					LifeLineEnterpriseApp.get().new SendMessageTask()
							.execute(jObj);
				} catch (JSONException e) {
					Log.e("SQS Message Error", e.toString());
				}
			}
		}).start();
		stopUpdates();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activity setup. The progress dialog set here is dismissed in onConnected, or in
		// onConnectionFailed when there is no resolution.
		setContentView(R.layout.activity_thumb_mode);
		mActivity = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Arm App");

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TagManager tagManager = TagManager.getInstance(this);
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("openScreen",
				DataLayer.mapOf("screenName", "thumb mode"));

		LifeLineEnterpriseApp.get().setProgressDialog(mActivity,
				"Getting Location...");
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		// This store supplies organization_id and member_id for every message, defaulting to ""
		// when absent. It also holds the previous_lat/previous_lon baseline used by
		// onLocationChanged.
		settings = getSharedPreferences(
				"com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
		editor = settings.edit();

		uniqueKey = UUID.randomUUID();
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		WifiManager wifi = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		// Only an informational hint; the flow continues whether Wi-Fi is on or not.
		if (!wifi.isWifiEnabled()) {
			Crouton.makeText(mActivity,
					"Turning on WIFI increases GPS accuracy.", Style.INFO)
					.show();
		}

		// Below 20% battery a non-cancelable dialog appears and its OK button finishes the screen
		// before anything can be armed.
		isBatteryLow();
		thumbPulseStatic = (ImageView) findViewById(R.id.thumb_image_pulse_static);
		thumbText = (TextView) findViewById(R.id.thumb_text);
		View rootView = getWindow().getDecorView().findViewById(
				android.R.id.content);

		// All touches on the content view are consumed (true) in every branch, so the whole screen
		// acts as the press target.
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The fix is re-read on every touch event, so the armed and triggered messages and
				// the DisarmActivity extras use the fix from that event.
				mCurrentLocation = LocationServices.FusedLocationApi
						.getLastLocation(mGoogleApiClient);
				// Nothing is armed until there is a fix to send.
				if (mCurrentLocation == null)
					return true;
				// Process touch event
				if (mActivity == null
						|| mActivity.isFinishing()
						|| !mGoogleApiClient.isConnected()) {
					// A touch that arrives while the screen is finishing or the client is
					// disconnected blocks further location requests and ends any running vibration
					// loop.
					cancel = true;
					thumbDown = false;
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// START UNIVERSAL TRACKING START
						Localytics.tagEvent("Thumb Mode Start");
						startTime = System.currentTimeMillis();
						// Kept in the field so a later cancel or trigger message reflects the
						// state change.
						status = "armed";

						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									JSONObject jObj = new JSONObject();
									jObj.put("type", "thumb");
									jObj.put("alert_id", uniqueKey.toString());
									jObj.put("organization_id", settings
											.getString("organization_id", ""));
									jObj.put("member_id",
											settings.getString("member_id", ""));
									jObj.put("status", "armed");
									jObj.put("lat",
											mCurrentLocation.getLatitude());
									jObj.put("lon",
											mCurrentLocation.getLongitude());
									LifeLineEnterpriseApp.get()
											.new SendMessageTask()
											.execute(jObj);
								} catch (JSONException e) {
									Log.e("SQS Message Error", e.toString());
								}
							}
						}).start();

						// Subject to the cancel flag, so it does nothing after onStop or a
						// disconnected touch until onStart runs again.
						startLocationUpdates();

						isBatteryLow();

						setTitle("Monitoring");
						vibrator.vibrate(200);
						// Starts the ping loop: each successful meta response immediately issues
						// the next request.
						testServerResponse();
						thumbPulseStatic
								.setImageResource(R.drawable.thumb_gif_animation);
						thumbGif = (AnimationDrawable) thumbPulseStatic
								.getDrawable();
						thumbGif.start();
						thumbDown = true;
						startThumbHapticFeedback();
						thumbText.setVisibility(View.INVISIBLE);
						// The up button is hidden while armed, so leaving goes through release,
						// back or a call.
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						// Stores the press location as the baseline for distance checks. Float
						// storage keeps about seven significant digits, so 40.12345678 is stored
						// near 40.123455.
						editor.putFloat("previous_lat",
								(float) mCurrentLocation.getLatitude());
						editor.putFloat("previous_lon",
								(float) mCurrentLocation.getLongitude());
						editor.commit();
						break;
					case MotionEvent.ACTION_UP:
						// A release without a valid preceding press does nothing, for example when
						// the press came before any fix existed.
						if (thumbDown) {
							long endTime = System.currentTimeMillis();
							long millis = endTime - startTime;
							// toSeconds truncates, so 10,999 ms gives 10 seconds ("0-10 seconds")
							// while 11,000 ms gives "11-30 seconds". A 45-second hold lands in
							// "31-60 seconds".
							long seconds = TimeUnit.MILLISECONDS
									.toSeconds(millis);
							Map<String, String> values = new HashMap<String, String>();
							if (seconds <= 10) {
								values.put("Time", "0-10 seconds");
							} else if (seconds > 10 && seconds <= 30) {
								values.put("Time", "11-30 seconds");
							} else if (seconds > 30 && seconds <= 60) {
								values.put("Time", "31-60 seconds");
							} else if (seconds > 60 && seconds <= 120) {
								values.put("Time", "61-120 seconds");
							} else if (seconds > 120 && seconds <= 180) {
								values.put("Time", "121-180 seconds");
							} else if (seconds > 180 && seconds <= 240) {
								values.put("Time", "181-240 seconds");
							} else if (seconds > 240 && seconds <= 300) {
								values.put("Time", "241-300 seconds");
							} else if (seconds > 300) {
								values.put("Time", "300+ seconds");
							}
							Localytics.tagEvent("Thumb Mode Complete", values);
							isBatteryLow();
							// When offline, no triggered message is sent; the dialog finishes the
							// screen instead.
							if (LifeLineEnterpriseApp.isOnline(mActivity)) {
								status = "triggered";

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											JSONObject jObj = new JSONObject();
											jObj.put("type", "thumb");
											jObj.put("alert_id",
													uniqueKey.toString());
											jObj.put("organization_id",
													settings.getString(
															"organization_id",
															""));
											jObj.put("member_id",
													settings.getString(
															"member_id", ""));
											jObj.put("status", status);
											jObj.put("lat",
													mCurrentLocation
															.getLatitude());
											jObj.put("lon",
													mCurrentLocation
															.getLongitude());
											LifeLineEnterpriseApp.get()
													.new SendMessageTask()
													.execute(jObj);
										} catch (JSONException e) {
											Log.e("SQS Message Error",
													e.toString());
										}
									}
								}).start();
								// Clearing this stops the vibration loop at its next 10-second
								// tick.
								thumbDown = false;
								thumbGif.stop();
								TagManager tagManager = TagManager.getInstance(mActivity);
								DataLayer dataLayer = tagManager.getDataLayer();
								dataLayer
										.pushEvent(
												"interaction",
												DataLayer.mapOf("eCategory",
														"thumb mode", "eAction",
														"thumb mode start",
														"eLabel", ""));

								// DisarmActivity receives the same alert id and the fix read on
								// this release.
								Intent intent = new Intent(mActivity,
										DisarmActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("alert_id",
										uniqueKey.toString());
								bundle.putDouble("lat",
										mCurrentLocation.getLatitude());
								bundle.putDouble("lon",
										mCurrentLocation.getLongitude());
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							} else {
								noInternetDialog();
							}
						}
						break;
					default:
						break;
					}
				}
				return true;
			}
		});

		// for cellular phones
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing only; other call states pass straight to the superclass.
				if (state == TelephonyManager.CALL_STATE_RINGING && !mActivity.isFinishing()) {
					// A call ends the hold: the vibration stops and the alert is cancelled. A
					// screen already left (e.g. triggered) has nothing to cancel.
					thumbDown = false;
					mActivity.onBackPressed();
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			// Registered for the lifetime of the activity and removed in onDestroy with
			// LISTEN_NONE.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home behaves like back: it sends "cancelled" when a fix exists, stops updates and
		// finishes. Other items go to the superclass options handler.
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			status = "cancelled";
			if (mCurrentLocation != null)
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jObj = new JSONObject();
						jObj.put("type", "thumb");
						jObj.put("alert_id", uniqueKey.toString());
						jObj.put("organization_id",
								settings.getString("organization_id", ""));
						jObj.put("member_id",
								settings.getString("member_id", ""));
						jObj.put("status", status);
						jObj.put("lat", mCurrentLocation.getLatitude());
						jObj.put("lon", mCurrentLocation.getLongitude());
						LifeLineEnterpriseApp.get().new SendMessageTask()
								.execute(jObj);
					} catch (JSONException e) {
						Log.e("SQS Message Error", e.toString());
					}
				}
			}).start();
			stopUpdates();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Runs after connect() from onStart, so it runs again each time the activity returns to
		// the foreground.
		LifeLineEnterpriseApp.get().dismissProgressDialog();
		mCurrentLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		// The screen starts in "passive" state, before any press, and this message is only sent
		// when a last fix exists.
		status = "passive";

		if (mCurrentLocation != null)
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jObj = new JSONObject();
					jObj.put("type", "thumb");
					jObj.put("alert_id", uniqueKey.toString());
					jObj.put("organization_id",
							settings.getString("organization_id", ""));
					jObj.put("member_id", settings.getString("member_id", ""));
					jObj.put("status", status);
					jObj.put("lat", mCurrentLocation.getLatitude());
					jObj.put("lon", mCurrentLocation.getLongitude());
					LifeLineEnterpriseApp.get().new SendMessageTask()
							.execute(jObj);
				} catch (JSONException e) {
					Log.e("SQS Message Error", e.toString());
				}
			}
		}).start();

		// Started even when no fix was available, so later fixes still reach onLocationChanged.
		startLocationUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			try {
				// 9000 is the request code for the resolution screen. onActivityResult handles no
				// code, so returning from that screen causes no reconnect here.
				connectionResult.startResolutionForResult(this, 9000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			// Without a resolution the user only sees the alert; touches keep returning early
			// because there is no fix.
			Log.d("connectionResult", "" + connectionResult.getErrorCode());
			LifeLineEnterpriseApp.get().dismissProgressDialog();
			Crouton.makeText(mActivity, "Your location is needed. Please turn on location services.", Style.ALERT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code falls to default, so results are ignored.
		switch (requestCode) {
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Location updates start again when the client reconnects.
		cancel = false;
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		// onStart sets cancel back to false, so updates start again on the next start.
		cancel = true;
		super.onStop();
	}

	/**
	 * Each call posts one delayed check on a new Handler bound to the calling thread's looper, and
	 * it reschedules itself only while thumbDown stays true. For a 25-second hold, vibrations
	 * happen at 0 s (the press), 10 s and 20 s.
	 */
	public void startThumbHapticFeedback() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (thumbDown) {
					vibrator.vibrate(200);
					startThumbHapticFeedback();
				}
			}
		}, 10000);
	}

	private void startLocationUpdates() {
		if (!cancel) {
			// High-accuracy fixes are requested about every 15 s and accepted no faster than every
			// 10 s.
			LocationRequest mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationRequest.setInterval(15000);
			mLocationRequest.setFastestInterval(10000);
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The stored baseline defaults to 0,0 when absent, so the first fix is then measured from
		// that point.
		double previousLat = settings.getFloat("previous_lat", 0);
		double previousLon = settings.getFloat("previous_lon", 0);
		// Straight-line distance in degrees, treating latitude and longitude alike. For example,
		// from (40.0, -75.0) to (40.0003, -75.0004) the differences are 0.0003 and 0.0004, which
		// gives 0.0005.
		double value = Math.sqrt(Math.pow(
				Math.abs(previousLat - location.getLatitude()), 2)
				+ Math.pow(
						Math.abs(previousLon - location.getLongitude()), 2));
		// Only moves at or beyond the app threshold are sent; the baseline then moves to this fix,
		// so later moves are measured from it.
		if (value >= LifeLineEnterpriseApp.LOCATION_DISTANCE_THRESHOLD) {
			updateLocation("" + location.getLatitude(),
					"" + location.getLongitude(), uniqueKey.toString());
			editor.putFloat("previous_lat",
					(float) location.getLatitude());
			editor.putFloat("previous_lon",
					(float) location.getLongitude());
			editor.commit();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering here stops the call listener from calling onBackPressed on a destroyed
		// screen.
		super.onDestroy();
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	// **************************
	// INTERNET/WEBSERVER/GPS CODE
	// *****************************

	private void testServerResponse() {
		// A GET of the meta endpoint with the auth header. The response content is unused; success
		// only triggers the next ping.
		JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
				LifeLineEnterpriseApp.API_URL + "meta",
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray jsonArray) {
						testServerResponse();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("Error.Response", error.toString());
						// The first error retries once. Later errors show the no-internet dialog
						// unless the screen is finishing.
						if (!firstPing) {
							testServerResponse();
							firstPing = true;
						} else if (mActivity != null
								&& mActivity.isFinishing() == false) {
							noInternetDialog();
						}
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token",
						LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}
		};

		// Being offline when the request is built skips the request and shows the dialog directly.
		if (LifeLineEnterpriseApp.isOnline(mActivity)) {
			LifeLineEnterpriseApp.get().getRequestQueue().add(jsArrayRequest);
		} else {
			noInternetDialog();
		}
	}

	private void noInternetDialog() {
		if (mActivity.isFinishing() == false && mActivity != null) {
			// Non-cancelable, so the only exit is OK, which ends the vibration loop and finishes
			// the screen.
			new AlertDialog.Builder(this)
					.setTitle("No Internet Connection")
					.setMessage(
							"You have no internet connection. Safety mode canceled.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									thumbDown = false;
									dialog.dismiss();
									mActivity.finish();
								}
							}).show();
		}
	}

	private void isBatteryLow() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for this sticky broadcast returns the last battery intent
		// without keeping a registration.
		Intent batteryStatus = registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// The level is scaled to a percentage. For example, level 15 with scale 100 gives 15%,
		// which is below 20 and shows the dialog.
		float batteryPct = level / (float) scale * 100;

		if (batteryPct < 20) {
			lowBatteryDialog();
		}
	}

	private void lowBatteryDialog() {
		if (mActivity.isFinishing() == false && mActivity != null) {
			// Same non-cancelable pattern as the no-internet dialog: OK clears thumbDown and
			// finishes the screen.
			new AlertDialog.Builder(this)
					.setTitle("Low Battery")
					.setMessage(
							"You need at least 20% battery to use Safety Mode.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									thumbDown = false;
									dialog.dismiss();
									mActivity.finish();
								}
							}).show();
		}
	}

	/**
	 * Sends the coordinates as strings in a PUT to alert/<id>, with "_method":"put" in the body
	 * and the auth header attached.
	 */
	public void updateLocation(String latitude, String longitude, String id) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("_method", "put");
			jObject.put("lat", latitude);
			jObject.put("lon", longitude);
		} catch (JSONException e) {
			Log.e("JSONException", e.toString());
		}
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT,
				LifeLineEnterpriseApp.API_URL + "alert/" + id, jObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A "verified" status ends location updates, so no further PUTs are
							// sent for this alert. A response without a status key is caught and
							// logged.
							if (response.getString("status").equals("verified")) {
								stopUpdates();
							}
						} catch (JSONException e) {
							// JSONObject response not found exception
							e.printStackTrace();
						}
						Log.d("Response", response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError response) {
						// Failures are only logged; the baseline was already moved in
						// onLocationChanged, so this fix is not retried.
						Log.d("Error.Response", response.toString());
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token",
						LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}
		};
		LifeLineEnterpriseApp.get().getRequestQueue().add(req);
	}

	private void stopUpdates() {
		// Removes this activity as the listener. It is used on cancel, home and a verified
		// response.
		LocationServices.FusedLocationApi.removeLocationUpdates(
				mGoogleApiClient, this);
	}
}
