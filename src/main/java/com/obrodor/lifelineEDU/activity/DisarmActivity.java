/*
 * Runs the disarm countdown screen for an active alert. It counts down either 20 seconds or a
 * chosen timer length, sounds a siren with an optional strobe flash near the end, and waits for a
 * four-digit code. A correct disarm code cancels the alert on the server, stops location updates,
 * silences the siren and shows a result dialog. A secret alarm code reports a "silent" status and
 * closes the screen, and any other entry clears the input. While the screen runs, a Google API
 * client streams location readings, and each move past a distance threshold is sent to the server
 * with a PUT; the shared fields timerContinue, mp and runner tie the timers, keys, call listener
 * and dialogs together.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.util.ProgressWheel;
import com.obrodor.lifelineEDU.util.StrobeRunner;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own connection and location listener, so connecting in onStart leads to
 * onConnected, which registers it for readings that arrive in onLocationChanged.
 */
public class DisarmActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	TextView countdownText, disarmInfoText;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	EditText disarmCodeET;
	ImageView disarm1, disarm2, disarm3, disarm4;
	/**
	 * Holds the current sound: the siren, then after expiry the help clip and a looping siren.
	 * Disarming releases it and sets it to null, which the call-state listener and onDestroy check
	 * before use.
	 */
	MediaPlayer mp;
	ProgressWheel progressWheel;
	Runnable progressRunnable;
	/**
	 * Strobe singleton shared with any flash thread; setting its requestStop flag is how every
	 * exit path stops the flash.
	 */
	StrobeRunner runner;
	Activity mActivity;
	/**
	 * Stays true while the countdown may run and turns false on expiry, disarm, secret code or
	 * low-battery refusal. Ticks cancel the timer once it is false, and disarm reads false as an
	 * expired timer.
	 */
	boolean timerContinue = true;
	/**
	 * progress counts wheel steps from 0 to 360; timerModeValue is -1 for the 20-second mode and
	 * otherwise the timer length in seconds.
	 */
	int progress = 0, timerModeValue = -1;
	int countdownValue;
	/**
	 * Milliseconds slept between wheel increments.
	 */
	long tickRate;
	String status;
	String alert_id;
	Handler handler;
	/**
	 * Makes the siren and flash start only once per countdown.
	 */
	boolean played = false;
	// The low-battery dialog is shown once; the 20-second mode checks the battery on every tick.
	boolean lowBatteryShown = false;
	private PhoneStateListener phoneStateListener;
	/**
	 * True only between onPause and onResume, so the 20-second reminder is posted only while the
	 * screen is not in front.
	 */
	boolean sendNotification = false;
	public final Handler mHandler = new Handler();
	/**
	 * Coordinates passed in at launch; the silent and cancelled messages use these, not the
	 * readings from onLocationChanged.
	 */
	Double lat;
	Double lon;
	Thread thread;
	Thread flashThread;
	boolean flashAvailable = false;
	Camera cam;
	/**
	 * When true, every exit path first starts MainActivity, and the timer extra is taken as
	 * seconds rather than minutes.
	 */
	boolean restartingTimer = false;

	/**
	 * Left empty so the back key cannot leave the countdown; the only exits are the dialogs and
	 * the code paths in disarm.
	 */
	@Override
	public void onBackPressed() {
		// Disable back button
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disarm);
		mActivity = this;

		Bundle extras = getIntent().getExtras();
		try {
			// If the launching intent has no extras, this first read throws the
			// NullPointerException caught below, which ends the screen before any client, timer or
			// listener is created.
			alert_id = extras.getString("alert_id");
			lat = extras.getDouble("lat");
			lon = extras.getDouble("lon");
			timerModeValue = extras.getInt("timer", -1);
			restartingTimer = extras.getBoolean("restart_timer", false);
			// The timer extra is in minutes on a fresh start and already in seconds on a restart:
			// a fresh timer of 5 becomes 300, while a restart passing 300 stays 300.
			if (timerModeValue != -1 && !restartingTimer)
				timerModeValue = timerModeValue * 60;

		} catch (NullPointerException e) {
			if (restartingTimer) {
				Intent intent = new Intent(mActivity, MainActivity.class);
				mActivity.startActivity(intent);
			}
			mActivity.finish();
			return;
		}

		// Built here but connected in onStart, so callbacks are registered before a connection can
		// succeed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		runner = StrobeRunner.getInstance();
		// Flash support is probed only when the strobe is not already running; the camera is
		// opened and released at once just to test it. If the strobe is running, flashAvailable
		// stays false and no second flash thread is started.
		if (!runner.isRunning) {
			try {
				cam = Camera.open();
				if (cam == null) {
					flashAvailable = false;
				} else {
					flashAvailable = true;
					cam.release();
				}
			} catch (RuntimeException e) {
				flashAvailable = false;
			}
		}

		settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
		editor = settings.edit();

		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

		// tickRate sets the loading of the circle for either the 20 second
		// alert or a larger timer mode alert
		tickRate = 55;

		// If timer mode is selected, set the progress tickRate
		if (timerModeValue != -1) {
			// The wheel takes 361 steps (progress 0 through 360), so each step gets the timer
			// length divided by 360: a 300-second timer gives 300000 / 360 = 833 ms. The 20-second
			// default of 55 ms fills it in about 361 × 55 = 19855 ms.
			tickRate = (long) (((timerModeValue * 1000.0) / 360.0));
			// Timer mode is refused below 20% battery; this check runs once here.
			isBatteryLow(20);
		}

		// Runs on its own thread, started after the 1.5-second delay; sleeping tickRate between
		// increments keeps the wheel in step with the countdown.
		progressRunnable = new Runnable() {
			public void run() {
				while (progress <= 360) {
					progressWheel.incrementProgress();
					progress++;
					try {
						Thread.sleep(tickRate);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		disarmInfoText = (TextView) findViewById(R.id.disarm_text);
		Animation anim = new AlphaAnimation(0.4f, 1.0f);
		anim.setDuration(1000); // You can manage the blinking time with this
								// parameter
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		disarmInfoText.startAnimation(anim);

		// Must be found before startTimer, which writes the starting time into it immediately.
		countdownText = (TextView) findViewById(R.id.countdown_text);
		startTimer();

		// Edittext circles
		disarm1 = (ImageView) findViewById(R.id.disarm_1);
		disarm2 = (ImageView) findViewById(R.id.disarm_2);
		disarm3 = (ImageView) findViewById(R.id.disarm_3);
		disarm4 = (ImageView) findViewById(R.id.disarm_4);

		disarmCodeET = (EditText) findViewById(R.id.disarm_edittext);
		disarmCodeET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any typed character while offline opens the no-internet dialog, whose OK clears
				// the field.
				if (s.length() > 0 && !LifeLineEnterpriseApp.isOnline(mActivity))
					noInternetDialog();

				// The circles mirror how many characters are typed; a length above four matches no
				// case and leaves them unchanged.
				switch (disarmCodeET.length()) {
				case 0:
					disarm1.setImageResource(R.drawable.disarm_circle_normal);
					disarm2.setImageResource(R.drawable.disarm_circle_normal);
					disarm3.setImageResource(R.drawable.disarm_circle_normal);
					disarm4.setImageResource(R.drawable.disarm_circle_normal);
					break;
				case 1:
					disarm1.setImageResource(R.drawable.disarm_circle_checked);
					disarm2.setImageResource(R.drawable.disarm_circle_normal);
					disarm3.setImageResource(R.drawable.disarm_circle_normal);
					disarm4.setImageResource(R.drawable.disarm_circle_normal);
					break;
				case 2:
					disarm1.setImageResource(R.drawable.disarm_circle_checked);
					disarm2.setImageResource(R.drawable.disarm_circle_checked);
					disarm3.setImageResource(R.drawable.disarm_circle_normal);
					disarm4.setImageResource(R.drawable.disarm_circle_normal);
					break;
				case 3:
					disarm1.setImageResource(R.drawable.disarm_circle_checked);
					disarm2.setImageResource(R.drawable.disarm_circle_checked);
					disarm3.setImageResource(R.drawable.disarm_circle_checked);
					disarm4.setImageResource(R.drawable.disarm_circle_normal);
					break;
				case 4:
					disarm1.setImageResource(R.drawable.disarm_circle_checked);
					disarm2.setImageResource(R.drawable.disarm_circle_checked);
					disarm3.setImageResource(R.drawable.disarm_circle_checked);
					disarm4.setImageResource(R.drawable.disarm_circle_checked);
					break;
				}

				// The entry is checked as soon as it reaches four characters; timer mode first
				// pings the server, while 20-second mode compares at once.
				if (disarmCodeET.length() == 4) {
					// testServerResponse checks internet and server
					// responsiveness before actually disarming
					if (timerModeValue != -1)
						testServerResponse();

					// otherwise, just disarm, no issue with internet yet
					else
						disarm();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Returning true consumes every editor action, so the keyboard's action key submits
		// nothing; only reaching four characters does.
		disarmCodeET.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return true;
			}
		});

		// Keeps the siren off during phone calls: ringing and off-hook pause it and idle starts it
		// again, each only if a player exists.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					// Incoming call: Pause music or sound
					if (mp != null && mp.isPlaying())
						mp.pause();
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					// Not in call: Play music or sound

					// Starting music or sound
					if (mp != null)
						mp.start();
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					// A call is dialing, active or on hold
					if (mp != null)
						mp.pause();

				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			// Unregistered again in onDestroy.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Shows the starting time, waits 1.5 seconds, then starts the main countdown and the wheel
	 * thread together. For a 300-second timer countdownValue is 300000 and the display reads
	 * 05:00.
	 */
	private void startTimer() {
		// If 20 second mode selected, set countdown to 20 seconds
		countdownValue = 20000;
		if (timerModeValue != -1) {
			// If timer mode selected, set countdownValue to custom time
			countdownValue = timerModeValue * 1000;

			// Format time accordingly
			String minutesLeft = String.format("%02d", (countdownValue / 60000));
			String secondsLeft = String.format("%02d",
					(countdownValue / 1000) % 60);

			// Set text to show time mm:ss
			countdownText.setText(minutesLeft + ":" + secondsLeft);
		} else {
			countdownText.setText("20");
		}

		// 1.5 second delay before the countdown starts
		new CountDownTimer(1500, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Countdown to run for either 20 seconds or custom time
				// chosen
				new CountDownTimer(countdownValue, 1000) {

					// ONTICK EXECUTES ONCE EVERY SECOND
					@Override
					public void onTick(long millisUntilFinished) {
						// Once a disarm or refusal sets timerContinue false, the next tick cancels
						// this timer so its onFinish never plays the help clip.
						if (!timerContinue) {
							cancel();

						} else {
							// Only play once
							if (millisUntilFinished < 14000 && !played) {
								// If less than 14 seconds left,
								// start siren and flash, if available

								// Ensure max volume
								AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
								// The music stream goes to its maximum with no UI flags before the
								// siren starts, and onKeyDown swallows the volume keys so the
								// level cannot be lowered.
								am.setStreamVolume(AudioManager.STREAM_MUSIC,
										am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
										0);

								// Play siren
								mp = MediaPlayer.create(mActivity,
										R.raw.siren);
								mp.start();
								played = true;

								// Set strobe flash running if flash available
								if (flashAvailable) {
									// Each start wraps the shared runner in a new thread;
									// onDestroy and both code branches in disarm stop it through
									// requestStop.
									flashThread = new Thread(runner);
									flashThread.start();
								}
							}

							// If simple alert, countdown from 20, battery below
							// 5%
							if (timerModeValue == -1) {
								// In the 20-second mode the battery is checked against 5% on each
								// tick; a tick at 4% opens the dialog, whose OK ends the
								// countdown.
								isBatteryLow(5);
								// Seconds shown without padding: 13999 ms left shows 13.
								countdownText.setText(""
										+ (millisUntilFinished / 1000) % 60);

								// Otherwise, count down timer mode time
							} else {
								// Formate time accordingly
								String minutesLeft = String
										.format("%02d",
												(millisUntilFinished / 60000));
								String secondsLeft = String.format("%02d",
										(millisUntilFinished / 1000) % 60);

								// Display time, mm:ss
								countdownText.setText(minutesLeft + ":"
										+ secondsLeft);

								// Send reminder notification when 20 seconds
								// left
								if (millisUntilFinished <= 20000
										&& millisUntilFinished > 19000) {
									// The window (19000, 20000] is one tick interval wide, so a
									// tick at 19500 ms left posts reminder id 20; sendNotification
									// then shows it only if the screen is paused.
									sendNotification(20);
								}
							}
						}
					}

					@Override
					public void onFinish() {
						// The guard skips expiry handling when a disarm ended the countdown first.
						// After it, timerContinue is false, which disarm reads as expired and
						// answers with triggeredDialog.
						if (timerContinue) {
							timerContinue = false;
							cancel();

							// Display 0 in countdown text
							if (timerModeValue == -1)
								countdownText.setText("0");
							else
								countdownText.setText("00:00");

							// Once countdown completes, play help siren for
							// user
							mp.stop();
							mp.release();
							mp = MediaPlayer.create(mActivity,
									R.raw.emma);
							mp.start();
							// When the help clip ends, the siren restarts and loops until a disarm
							// or onDestroy releases mp.
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer player) {
									player.release();
									mp = MediaPlayer.create(
											mActivity, R.raw.siren);
									mp.setLooping(true);
									mp.start();
								}
							});
						}
					}
				}.start();
				// Started alongside the real countdown so the wheel and the digits begin together.
				Thread thread = new Thread(progressRunnable);
				thread.start();
			}
		}.start();
	}

	/**
	 * The back key toggles the soft keyboard here and in onKeyDown instead of navigating.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		// Swallowing both volume keys keeps the siren at the maximum set before it started.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Consume volume key presses
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Consume volume key presses
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releasing the player and flagging the strobe here covers exits that skip disarm; removing
	 * the call listener stops it touching mp afterwards.
	 */
	@Override
	public void onDestroy() {
		// Release the media player from memory
		super.onDestroy();

		if (mp != null)
			mp.release();

		// Stop thread
		if (runner != null)
			runner.requestStop = true;

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			if (phoneStateListener != null)
				mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Removes the listener only while the client is connected; an unconnected client has no
	 * updates to remove.
	 */
	private void stopUpdates() {
		if (mGoogleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
	}

	/**
	 * Location updates begin only once the client reports a connection.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (result.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				result.startResolutionForResult(this, 9000);
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			// If no resolution is available, log the error code
			Log.d("connectionResult", result.getErrorCode() + "");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 9000:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect the client.
		mGoogleApiClient.connect();
	}

	/**
	 * Asks for high-accuracy readings about every 15 seconds, accepting them as often as every 10.
	 */
	private void startLocationUpdates() {
		// Create the location request
		LocationRequest mLocationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(15000) // 15 seconds, in milliseconds
				.setFastestInterval(10000); // 10 seconds, in milliseconds

		// Request location updates
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// get previous lat long stored in shared prefs
		double previousLat = settings.getFloat("previous_lat", 0.0f);
		// The last sent position is read back from preferences as floats, so it has less precision
		// than the Location values.
		double previousLon = settings.getFloat("previous_lon", 0.0f);

		// calculate distance for validation
		double value = Math
				.sqrt(Math.pow(Math.abs(previousLat - location.getLatitude()),
						2)
						+ Math.pow(Math.abs(previousLon - location
								.getLongitude()), 2));

		// if the value of the change in position is > or = to the
		// LOCATION_DISTANCE_THRESHOLD
		if (value >= LifeLineEnterpriseApp.LOCATION_DISTANCE_THRESHOLD) {
			// Update the server with the new location
			updateLocation("" + location.getLatitude(),
					"" + location.getLongitude(), alert_id);

			// Store new position in prefs
			editor.putFloat("previous_lat", (float) location.getLatitude());
			editor.putFloat("previous_lon", (float) location.getLongitude());
			// The stored position changes only when a reading is sent, so small drifts add up
			// until one crosses the threshold and gets reported.
			editor.commit();
		}
	}

	/**
	 * PUTs the position to this alert's endpoint with the auth token header. A reply whose status
	 * is verified ends location updates; errors are only logged, and onLocationChanged has already
	 * saved the position as sent either way.
	 */
	public void updateLocation(String latitude, String longitude, String id) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("_method", "put");
			jObject.put("lat", latitude);
			jObject.put("lon", longitude);
		} catch (JSONException ex) {
			Log.e("JSONException", ex.toString());
		}

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.PUT, LifeLineEnterpriseApp.API_URL + "alert/"
						+ id, jObject, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// getString throws when status is absent; that is caught and logged,
							// and the response is logged in every case.
							if (response.getString("status").equals("verified"))
								stopUpdates();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Success, get data
						Log.d("Response", response.toString());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("Error.Response", error.toString());
					}
				}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}

		};

		// Sent through the app-wide Volley queue, which delivers both callbacks on the main
		// thread.
		LifeLineEnterpriseApp.get().getRequestQueue().add(jsObjRequest);
	}

	/**
	 * Not cancelable, so only Done leaves. It tags which mode was deactivated, returns to
	 * MainActivity for a restarted timer, and finishes.
	 */
	private void successDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Disarmed")
				.setMessage("You have successfully disarmed the alarm.")
				.setCancelable(false)
				.setPositiveButton("Done",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (timerModeValue == -1)
									Localytics.tagEvent("Thumb Mode Deactivated");
								else
									Localytics.tagEvent("Timer Mode Deactivated");

								dialog.dismiss();
								if (restartingTimer) {
									Intent intent = new Intent(mActivity, MainActivity.class);
									mActivity.startActivity(intent);
								}
								finish();
								timerContinue = false;
							}
						}).show();
	}

	private void sendNotification(int id) {
		if (sendNotification) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.logo).setAutoCancel(true)
					.setContentTitle("Need Disarm PIN")
					.setContentText("Your timer is almost finished!");
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(mActivity,
					DisarmActivity.class);
			// A tap reopens DisarmActivity with CLEAR_TOP and SINGLE_TOP, so an instance already
			// in the task is brought forward instead of stacked. The id doubles as the
			// notification id, so repeated calls with 20 replace one notification.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					0, resultIntent, 0);
			mBuilder.setContentIntent(resultPendingIntent);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// id allows you to update the notification later on.
			mNotificationManager.notify(id, mBuilder.build());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		sendNotification = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		sendNotification = false;
	}

	/**
	 * Compares the entry with the stored disarm code first, then with the secret alarm code; if
	 * neither matches, the field is cleared.
	 */
	private void disarm() {
		// If correct disarm code entered
		if (disarmCodeET.getText().toString()
				.equals(settings.getString("disarm_code", ""))) {
			// If timer mode was activated
			if (timerModeValue != -1) {
				long now = System.currentTimeMillis();
				// The time elapsed since the stored timer_mode_duration value is bucketed for
				// analytics: 7 minutes gives "5-10 minutes", and exactly 5 gives "0-5 minutes".
				long time = now - settings.getLong("timer_mode_duration", 0);
				long minutes = TimeUnit.MILLISECONDS.toMinutes(time);

				Map<String, String> values = new HashMap<String, String>();
				if (minutes <= 5) {
					values.put("Time", "0-5 minutes");
				} else if (minutes > 5 && minutes <= 10) {
					values.put("Time", "5-10 minutes");
				} else if (minutes > 10 && minutes <= 15) {
					values.put("Time", "10-15 minutes");
				} else if (minutes > 15) {
					values.put("Time", "15+ minutes");
				}
				Localytics.tagEvent("Timer Mode Complete", values);
				TagManager.getInstance(this).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "timer mode", "eAction", "timer mode disarm", "eLabel", ""));
				TagManager.getInstance(this).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "timer mode", "eAction", "timer mode deactivated"));
			} else {
				TagManager.getInstance(this).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "thumb mode", "eAction", "thumb mode disarm", "eLabel", ""));
			}

			// Cancellation, stopping updates and silencing happen whether or not the timer already
			// expired; only the dialog differs.
			sendCancelled();
			stopUpdates();

			// Stop thread
			runner.requestStop = true;

			if (mp != null)
				mp.release();
			mp = null;

			// If timer mode has expired
			if (!timerContinue)
				triggeredDialog();

			// Continue with normal functionality
			else {
				timerContinue = false;
				successDialog();
			}

		} else if (disarmCodeET.getText().toString()
				.equals(settings.getString("secret_alarm_code", ""))) {
			// Stop thread
			runner.requestStop = true;

			if (mp != null)
				mp.release();
			mp = null;
			// The secret code silences the screen like a disarm but reports status silent, skips
			// sendCancelled and does not call stopUpdates.
			status = "silent";

			try {
				JSONObject jObj = new JSONObject();
				jObj.put("alert_id", alert_id);
				jObj.put("status", status);
				jObj.put("lat", lat);
				jObj.put("lon", lon);
				// SendMessageTask runs with this JSON; lat and lon are the launch coordinates from
				// the extras.
				LifeLineEnterpriseApp.get().new SendMessageTask().execute(jObj);
			} catch (JSONException e) {
				Log.e("SQS Message Error", e.toString());
			}

			if (timerModeValue != -1) {
				long now = System.currentTimeMillis();
				long time = now - settings.getLong("timer_mode_duration", 0);
				long minutes = TimeUnit.MILLISECONDS.toMinutes(time);

				Map<String, String> values = new HashMap<String, String>();
				if (minutes <= 5) {
					values.put("Time", "0-5 minutes");
				} else if (minutes > 5 && minutes <= 10) {
					values.put("Time", "5-10 minutes");
				} else if (minutes > 10 && minutes <= 15) {
					values.put("Time", "10-15 minutes");
				} else if (minutes > 15) {
					values.put("Time", "15+ minutes");
				}
				Localytics.tagEvent("Timer Mode Complete", values);
			}

			// Finish and close activity
			timerContinue = false;
			if (restartingTimer) {
				Intent intent = new Intent(mActivity, MainActivity.class);
				mActivity.startActivity(intent);
			}
			finish();
		} else {
			// Else user entered wrong disarm code so show error, then reset
			// EditText
			Crouton.makeText(mActivity, "Incorrect. Try again.", Style.ALERT).show();
			// Clearing the text fires onTextChanged with length 0, which empties all four circles.
			disarmCodeET.setText("");
		}
	}

	/**
	 * Used only in timer mode: a GET of the meta endpoint must succeed before disarm compares the
	 * code, so in that mode no code is checked while the server is unreachable.
	 */
	private void testServerResponse() {
		final JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
				LifeLineEnterpriseApp.API_URL + "meta",
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
                        LifeLineEnterpriseApp.get().dismissProgressDialog();
						// Success, server reachable

						disarm();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("Error.Response", error.toString());
                        LifeLineEnterpriseApp.get().dismissProgressDialog();
						noInternetDialog();
					}
				}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
				return params;
			}

		};

		// Offline devices get the dialog with no request; otherwise a progress dialog covers the
		// wait and each callback dismisses it.
		if (LifeLineEnterpriseApp.isOnline(mActivity)) {
            LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Disarming...");
            LifeLineEnterpriseApp.get().getRequestQueue().add(jsArrayRequest);
        } else
			noInternetDialog();
	}

	/**
	 * OK clears the code, so the user must type all four characters again once back online.
	 */
	private void noInternetDialog() {
		new AlertDialog.Builder(this)
				.setTitle("No Internet Connection")
				.setMessage(
						"You have no internet connection. Try again when connected.")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								disarmCodeET.setText("");
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Shown when a correct code arrives after expiry; OK returns to MainActivity for a restarted
	 * timer and finishes.
	 */
	private void triggeredDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Time has elapsed.")
				.setMessage("Your distress alert has been activated.")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (restartingTimer) {
									Intent intent = new Intent(mActivity, MainActivity.class);
									mActivity.startActivity(intent);
								}
								finish();
							}
						}).show();
	}

	private void isBatteryLow(int howLow) {
		// A null receiver only returns the last sticky battery broadcast without registering
		// anything.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level 18 on scale 100 gives 18%, below the 20 passed in timer mode, so the dialog opens.
		float batteryPct = level / (float) scale * 100.0f;

		if (batteryPct < howLow) {
			lowBatteryDialog();
		}
	}

	private void lowBatteryDialog() {
		// The OK button finishes the activity and ends the countdown on low battery.
		if (!lowBatteryShown && !mActivity.isFinishing() && mActivity != null) {
			lowBatteryShown = true;
			new AlertDialog.Builder(this)
					.setTitle("Low Battery")
					.setMessage(
							"Insufficient battery life to use timer mode. Please charge your battery.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The countdown ends with the screen, and a refused timer is
									// cancelled on the server so that no start resumes it.
									timerContinue = false;
									// Only timer mode sends the cancellation; in the 20-second
									// mode OK just ends the screen.
									if (timerModeValue != -1)
										sendCancelled();
									if (restartingTimer) {
										Intent intent = new Intent(mActivity, MainActivity.class);
										mActivity.startActivity(intent);
									}
									mActivity.finish();
								}
							}).show();
		}
	}

	/** Tells the server that this alert is cancelled, as a disarm does. */
	private void sendCancelled() {
		status = "cancelled";
		// The message is built and queued on a separate thread, reading status, alert_id, lat, lon
		// and the preference values when that thread runs.
		new Thread(new Runnable() {
                public void run() {
                    try {
                        JSONObject jObj = new JSONObject();
                        if (timerModeValue == -1)
                            jObj.put("type", "thumb");
                        else
                            jObj.put("type", "timer");
                        jObj.put("alert_id", alert_id);
                        // organization_id falls back to "1" and member_id to an empty string when
                        // unset.
                        jObj.put("organization_id", settings.getString("organization_id", "1"));
                        jObj.put("member_id", settings.getString("member_id", ""));
                        jObj.put("status", status);
                        jObj.put("lat", lat);
                        jObj.put("lon", lon);
                        LifeLineEnterpriseApp.get().new SendMessageTask().execute(jObj);
                    } catch (JSONException e) {
                        Log.e("SQS Message Error", e.toString());
                    }
                }
            }).start();
	}
}
