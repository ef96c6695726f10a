/*
 * Collects the user's physical description (gender, hair and eye colour, height, weight, ethnicity
 * and birthdate), stores it in shared preferences and sends it to the server as a member update.
 * Tile taps write their choice into the gender, hair and eye fields and switch the visible
 * selection, while the spinners and the birthdate label hold the other values. The continue
 * handler validates, commits the preferences and then calls updateUserInfo, whose success callback
 * either opens LifeLineActivity on first registration or finishes the screen when editing. When
 * editing, or once registration_new is false, onCreate first fills every control from the stored
 * preferences; otherwise it records registration step 3.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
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
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to enter and edit the user's profile details
 */
public class ProfileActivity extends BaseActivity {

	/**
	 * Cleared in onDestroy only while it still points at the instance being destroyed, so an older
	 * instance going away cannot unset a newer one.
	 */
	static Activity mActivity;
	Handler handler;
	Thread thread;
	/**
	 * One preferences file serves both jobs: it fills the form in onCreate and receives the values
	 * on continue through the single editor created there.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	ImageView femaleButton;
	ImageView maleButton;
	ImageView brownHairButton;
	ImageView blondeHairButton;
	ImageView blackHairButton;
	ImageView redHairButton;
	ImageView brownEyeButton;
	ImageView blueEyeButton;
	ImageView greenEyeButton;
	ImageView hazelEyeButton;
	/**
	 * These three start empty and change only through a tile tap or the stored-value prefill; the
	 * continue handler sends them as they stand, since its checks cover height, weight, race and
	 * birthdate only.
	 */
	String gender = "";
	String hair = "";
	String eye = "";
	Spinner heightSpinner;
	Spinner weightSpinner;
	Spinner raceSpinner;
	Button continueButton;
	ImageView raceInfo;
	TextView birthdateText;
	/**
	 * Month is zero-based, as in Calendar and DatePicker. onCreate seeds only year from today;
	 * month and day keep their values until the date dialog's OK or the prefill sets them, e.g. a
	 * stored "1990-07-15 00:00:00" gives 1990, 6, 15.
	 */
	int year;
	int month;
	int day;
	/**
	 * Taken from the "edit" intent extra; it selects the analytics events, and whether success
	 * finishes this screen or opens LifeLineActivity.
	 */
	boolean edit = false;
	/**
	 * Display format for the birthdate label, e.g. 1990, month 6, day 15 shows "07-15-1990".
	 */
	SimpleDateFormat dateOnly = new SimpleDateFormat(
			"MM-dd-yyyy");
	/**
	 * Storage and upload format; the continue handler appends " 00:00:00" to it.
	 */
	SimpleDateFormat reverse = new SimpleDateFormat(
			"yyyy-MM-dd");

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		// This static field holds the instance last created or resumed, until it is destroyed. The
		// listeners and finishActivity use it.
		mActivity = this;
		final DataLayer googleTag = TagManager.getInstance(this).getDataLayer();
		googleTag.pushEvent("openScreen",
				DataLayer.mapOf("screenName", "profile"));
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Launches without extras keep edit false.
		if (getIntent().getExtras() != null) {
			edit = getIntent().getExtras().getBoolean("edit", false);
		}

		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);

		setTitle("Profile");
		// HIDE_BACK hides the up arrow for one opening only: it is reset here, so the next launch
		// shows the arrow again unless the flag is set anew.
		if (LifeLineEnterpriseApp.HIDE_BACK == false)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		else
			LifeLineEnterpriseApp.HIDE_BACK = false;

		settings = ProfileActivity.this.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS",
						MODE_PRIVATE);
		editor = settings.edit();

		femaleButton = (ImageView) findViewById(R.id.female_image);
		maleButton = (ImageView) findViewById(R.id.male_image);

		brownHairButton = (ImageView) findViewById(R.id.hair_brown);
		blondeHairButton = (ImageView) findViewById(R.id.hair_blonde);
		blackHairButton = (ImageView) findViewById(R.id.hair_black);
		redHairButton = (ImageView) findViewById(R.id.hair_red);

		brownEyeButton = (ImageView) findViewById(R.id.eye_brown);
		blueEyeButton = (ImageView) findViewById(R.id.eye_blue);
		greenEyeButton = (ImageView) findViewById(R.id.eye_green);
		hazelEyeButton = (ImageView) findViewById(R.id.eye_hazel);

		continueButton = (Button) findViewById(R.id.continue_button);
		birthdateText = (TextView) findViewById(R.id.birthday_text);

		raceInfo = (ImageView) findViewById(R.id.info_race);

		// Fades the race info icon between 40% and full opacity, reversing each cycle and
		// repeating without end to draw attention to it.
		Animation anim = new AlphaAnimation(0.4f, 1.0f);
		anim.setDuration(1000); // You can manage the blinking time with this
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		raceInfo.startAnimation(anim);

		raceInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not cancelable, so only the Done button closes this explanation.
				new AlertDialog.Builder(mActivity)
						.setTitle("Why do we need this?")
						.setMessage("Ethnicity is required to help police identify you for emergency assistance.")
						.setCancelable(false)
						.setPositiveButton("Done",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).show();
			}
		});

		birthdateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain dialog with its own layout and buttons; cancel drops the choice and
				// leaves the fields untouched.
				final Dialog dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_date);

				Button cancelBDialog = (Button) dialog
						.findViewById(R.id.cancel_button);
				Button okBDialog = (Button) dialog.findViewById(R.id.ok_button);
				final DatePicker dp = (DatePicker) dialog
						.findViewById(R.id.datePicker1);
				// Opens on the last chosen or stored date, or on the current year with month and
				// day still at their initial values.
				dp.updateDate(year, month, day);

				cancelBDialog.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				okBDialog.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						// The picked values go into the fields because the continue handler
						// rebuilds the date from them. The Date constructor takes years since 1900
						// and a zero-based month, so 1990, 6, 15 becomes July 15 1990 and shows
						// "07-15-1990".
						day = dp.getDayOfMonth();
						month = dp.getMonth();
						year = dp.getYear();
						Date date = new Date(year - 1900, month, day);
						birthdateText.setText(dateOnly.format(date));

						dialog.dismiss();
					}
				});

				dialog.show();

			}
		});

		// Stores "F" and swaps both tiles' image and background so only the female tile looks
		// selected; the male listener below mirrors this with "M".
		femaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = "F";
				femaleButton.setImageResource(R.drawable.ic_profile_female_selected);
				femaleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_blue);
				maleButton.setImageResource(R.drawable.ic_profile_male);
				maleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_grey);

			}
		});
		maleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = "M";
				femaleButton.setImageResource(R.drawable.ic_profile_female);
				femaleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_grey);
				maleButton.setImageResource(R.drawable.ic_profile_male_selected);
				maleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_blue);

			}
		});
		// Each hair tile stores its colour word and shows only its own checkmark among the four;
		// the eye tiles follow the same pattern. These words must match those the prefill below
		// compares against.
		brownHairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hair = "brown";
				findViewById(R.id.hair_brown_checked).setVisibility(
						View.VISIBLE);
				findViewById(R.id.hair_blonde_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_black_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_red_checked).setVisibility(
						View.INVISIBLE);

			}
		});
		blondeHairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hair = "blonde";
				findViewById(R.id.hair_brown_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_blonde_checked).setVisibility(
						View.VISIBLE);
				findViewById(R.id.hair_black_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_red_checked).setVisibility(
						View.INVISIBLE);

			}
		});
		blackHairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hair = "black";
				findViewById(R.id.hair_brown_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_blonde_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_black_checked).setVisibility(
						View.VISIBLE);
				findViewById(R.id.hair_red_checked).setVisibility(
						View.INVISIBLE);

			}
		});
		redHairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hair = "red";
				findViewById(R.id.hair_brown_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_blonde_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_black_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.hair_red_checked).setVisibility(
						View.VISIBLE);

			}
		});
		brownEyeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eye = "brown";
				findViewById(R.id.eye_brown_checked).setVisibility(
						View.VISIBLE);
				findViewById(R.id.eye_blue_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_green_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_hazel_checked).setVisibility(
						View.INVISIBLE);

			}
		});
		blueEyeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eye = "blue";
				findViewById(R.id.eye_brown_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_blue_checked).setVisibility(
						View.VISIBLE);
				findViewById(R.id.eye_green_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_hazel_checked).setVisibility(
						View.INVISIBLE);

			}
		});
		greenEyeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eye = "green";
				findViewById(R.id.eye_brown_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_blue_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_green_checked).setVisibility(
						View.VISIBLE);
				findViewById(R.id.eye_hazel_checked).setVisibility(
						View.INVISIBLE);

			}
		});
		hazelEyeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eye = "hazel";
				findViewById(R.id.eye_brown_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_blue_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_green_checked).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.eye_hazel_checked).setVisibility(
						View.VISIBLE);

			}
		});

		// Position 0 is a placeholder that validation rejects by index; the prefill matches by
		// text, so a stored ethnicity restores only if it equals one of these strings exactly.
		raceSpinner = (Spinner) findViewById(R.id.race_spinner);
		ArrayList<String> raceList = new ArrayList<String>();
		raceList.add("Choose One");
		raceList.add("Asian");
		raceList.add("Black/African");
		raceList.add("East Indian");
		raceList.add("Latino/Hispanic");
		raceList.add("Middle Eastern");
		raceList.add("Native American");
		raceList.add("Other");
		raceList.add("Pacific Islander");
		raceList.add("White/Caucasian");
		SpinnerAdapter raceSpinnerAdapter = new SpinnerAdapter(mActivity,
				raceList);
		raceSpinner.setAdapter(raceSpinnerAdapter);

		heightSpinner = (Spinner) findViewById(R.id.height_spinner);
		// The continue handler rejects the entry "Choose Height", so this resource array supplies
		// that placeholder along with the heights.
		String[] hList = getResources().getStringArray(R.array.heights);
		ArrayList<String> heightList = new ArrayList<String>(Arrays.asList(hList));
		SpinnerAdapter heightAdapter = new SpinnerAdapter(mActivity, heightList);
		heightSpinner.setAdapter(heightAdapter);

		weightSpinner = (Spinner) findViewById(R.id.weight_spinner);
		ArrayList<String> weightList = new ArrayList<String>();
		weightList.add("Choose Weight");
		// Adds 75 through 395 lbs in steps of 5, which is 65 entries after the placeholder, 66 in
		// total.
		for (int weight = 75; weight < 400; weight += 5) {
			weightList.add(weight + " lbs");
		}
		SpinnerAdapter weightAdapter = new SpinnerAdapter(mActivity, weightList);
		weightSpinner.setAdapter(weightAdapter);

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The " lbs" suffix is stripped, so "150 lbs" is saved and sent as "150"; the
				// prefill appends the suffix again to find the spinner entry.
				String height = heightSpinner.getSelectedItem().toString();
				String weight = weightSpinner.getSelectedItem().toString()
						.replace(" lbs", "");
				// Checks run in order height, weight, race, birthdate; the first failure shows one
				// alert and nothing is saved or sent.
				if (height.equals("Choose Height")) {
					Crouton.makeText(mActivity, "Please Choose Height",
							Style.ALERT).show();
				} else if(weight.equals("Choose Weight")) {
					Crouton.makeText(mActivity, "Please Choose Weight",
							Style.ALERT).show();
				} else if (raceSpinner.getSelectedItemPosition() == 0) {
					Crouton.makeText(mActivity,
							"Please Choose Race / Ehtnicity", Style.ALERT)
							.show();
				} else if (birthdateText.getText().toString()
						.equals("Choose Birthday")) {
					Crouton.makeText(mActivity, "Please Input Valid Birthdate",
							Style.ALERT).show();
				} else {
					// The date is rebuilt from the fields rather than parsed back from the label.
					String race = raceSpinner.getSelectedItem().toString();
					@SuppressWarnings("deprecation")
					Date date = new Date(year - 1900, month, day);
					// E.g. 1990, 6, 15 gives "1990-07-15 00:00:00", the form the prefill tokenizer
					// later reads back.
					String birthdate = reverse.format(date) + " 00:00:00";
					// Editing and first registration push different analytics events; "Profile
					// Done" below is tagged on both paths.
					if (edit) {
						Localytics.tagEvent("Update Profile Info");
						TagManager
								.getInstance(mActivity)
								.getDataLayer()
								.pushEvent(
										"interaction",
										DataLayer.mapOf("eCategory",
												"account", "eAction",
												"profile", "eLabel",
												"profile updated"));
					} else {
						Localytics.tagEvent("Profile Complete");
						TagManager
								.getInstance(mActivity)
								.getDataLayer()
								.pushEvent(
										"interaction",
										DataLayer.mapOf("eCategory",
												"onboarding", "eAction",
												"profile complete"));
					}
					Localytics.tagEvent("Profile Done");
					// Preferences are written before the request is queued, so the next prefill
					// uses these values whatever the server answers.
					editor.putString("height", height);
					editor.putString("weight", weight);
					editor.putString("ethnicity", race);
					editor.putString("birthday", birthdate);
					editor.putString("eye_color", eye);
					editor.putString("hair_color", hair);
					editor.putString("gender", gender);
					editor.commit();

					// The request sends the same values just stored.
					updateUserInfo(height, weight, race, birthdate, eye, hair,
							gender);
				}
			}
		});
		// Prefills when editing or after registration has moved on; a brand new registration skips
		// this and only records its step.
		if (edit || !(settings.getBoolean("registration_new", true))) {
			findViewById(R.id.title).setVisibility(View.GONE);

			// A missing gender defaults to "F", so the female tile shows as selected.
			String gend = settings.getString("gender", "F");
			if (gend.equals("F")) {
				gender = "F";
				femaleButton
						.setImageResource(R.drawable.ic_profile_female_selected);
				femaleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_blue);
				maleButton.setImageResource(R.drawable.ic_profile_male);
				maleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_grey);
			} else {
				gender = "M";
				femaleButton.setImageResource(R.drawable.ic_profile_female);
				femaleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_grey);
				maleButton
						.setImageResource(R.drawable.ic_profile_male_selected);
				maleButton
						.setBackgroundResource(R.drawable.profile_rectangle_background_blue);
			}
			// Selects the first entry equal to the stored height; with no match the spinner stays
			// on its placeholder and validation will ask again.
			for (int k = 0; k < heightList.size(); k++) {
				if (heightList.get(k).equals(settings.getString("height", ""))) {
					heightSpinner.setSelection(k);
					break;
				}
			}
			// The stored weight lacks the suffix, so " lbs" is appended before comparing, e.g.
			// "150" matches "150 lbs".
			for (int k = 0; k < weightList.size(); k++) {
				if (weightList.get(k).equals(
						settings.getString("weight", "") + " lbs")) {
					weightSpinner.setSelection(k);
					break;
				}
			}
			if (true) {
				// The field takes the stored value even when it is empty or unknown; in that case
				// no checkmark is changed from the layout's state.
				hair = settings.getString("hair_color", "");
				if (hair.equals("brown")) {
					findViewById(R.id.hair_brown_checked).setVisibility(
							View.VISIBLE);
					findViewById(R.id.hair_blonde_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_black_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_red_checked).setVisibility(
							View.INVISIBLE);
				} else if (hair.equals("blonde")) {
					findViewById(R.id.hair_brown_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_blonde_checked).setVisibility(
							View.VISIBLE);
					findViewById(R.id.hair_black_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_red_checked).setVisibility(
							View.INVISIBLE);
				} else if (hair.equals("black")) {
					findViewById(R.id.hair_brown_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_blonde_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_black_checked).setVisibility(
							View.VISIBLE);
					findViewById(R.id.hair_red_checked).setVisibility(
							View.INVISIBLE);
				} else if (hair.equals("red")) {
					findViewById(R.id.hair_brown_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_blonde_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_black_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.hair_red_checked).setVisibility(
							View.VISIBLE);
				}
			}
			if (true) {
				// Same rule as for hair: the stored word is kept and only a known colour changes
				// the checkmarks.
				eye = settings.getString("eye_color", "");
				if (eye.equals("brown")) {
					findViewById(R.id.eye_brown_checked).setVisibility(
							View.VISIBLE);
					findViewById(R.id.eye_blue_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_green_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_hazel_checked).setVisibility(
							View.INVISIBLE);
				} else if (eye.equals("blue")) {
					findViewById(R.id.eye_brown_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_blue_checked).setVisibility(
							View.VISIBLE);
					findViewById(R.id.eye_green_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_hazel_checked).setVisibility(
							View.INVISIBLE);
				} else if (eye.equals("green")) {
					findViewById(R.id.eye_brown_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_blue_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_green_checked).setVisibility(
							View.VISIBLE);
					findViewById(R.id.eye_hazel_checked).setVisibility(
							View.INVISIBLE);
				} else if (eye.equals("hazel")) {
					findViewById(R.id.eye_brown_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_blue_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_green_checked).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.eye_hazel_checked).setVisibility(
							View.VISIBLE);
				}
			}
			// Matches by exact text against the list built above; no match leaves "Choose One",
			// which validation rejects.
			for (int k = 0; k < raceList.size(); k++) {
				if (raceList.get(k).equals(
						settings.getString("ethnicity", ""))) {
					raceSpinner.setSelection(k);
					break;
				}
			}

			// Skips an empty value and the literal text "null". The tokenizer splits on '-', ':'
			// and space, so "1990-07-15 00:00:00" yields 1990, 07, 15 first, and 1 is taken from
			// the month to make it zero-based.
			String birthdate = settings.getString("birthday", "");
			if (!birthdate.equals("") && !birthdate.equals("null")) {
				StringTokenizer s = new StringTokenizer(birthdate, "-: ");
				year = Integer.parseInt(s.nextToken());
				month = Integer.parseInt(s.nextToken()) - 1;
				day = Integer.parseInt(s.nextToken());
				@SuppressWarnings("deprecation")
				Date date = new Date(year - 1900, month, day);
				birthdateText.setText(dateOnly.format(date));
			}
			// The same button saves edits; updateUserInfo's success path decides what follows.
			continueButton.setText("Save Changes");
		} else {
			// First registration reports step 3 and leaves the form empty.
			LifeLineEnterpriseApp.updateRegistrationStep(3);
		}
	}

	@Override
	public void onResume() {
		// The instance returning to the foreground becomes the target of the static reference
		// again.
		super.onResume();
		mActivity = this;
	}

	@Override
	public void onDestroy() {
		// Compares against this instance before clearing, as noted on the field.
		super.onDestroy();
		if (mActivity == this)
			mActivity = null;
	}

	/**
	 * Finishes the current profile activity, if there is one
	 */
	public static void finishActivity() {
		// Closes whichever instance the static field holds, and does nothing when none is alive.
		if (mActivity != null) {
			mActivity.finish();
		}
	}

	/**
	 * Sends the user's profile details to the server
	 */
	private void updateUserInfo(String height, String weight, String ethnicity,
			String birthdate, String eye, String hair, String gender) {
		// Besides the profile, the body carries device details, a "Done" registration step and the
		// two alarm codes from preferences; the stored "secret_alarm_code" is sent under the key
		// "silent_alarm_code".
		JSONObject jObject = new JSONObject();
		try {
			// "_method" set to "put" travels in the body in addition to the PUT verb used below.
			jObject.put("_method", "put");
			jObject.put("height", height);
			jObject.put("weight", weight);
			jObject.put("ethnicity", ethnicity);
			jObject.put("birthday", birthdate);
			jObject.put("eye_color", eye);
			jObject.put("hair_color", hair);
			jObject.put("gender", gender);
			jObject.put("model", LifeLineEnterpriseApp.get().getDeviceModel());
			jObject.put("build_number", LifeLineEnterpriseApp.get()
					.getBuildVersion());
			jObject.put("version", LifeLineEnterpriseApp.get()
					.getAndroidVersion());
			jObject.put("registration_step", "Done");
			jObject.put("disarm_code",
					settings.getString("disarm_code", ""));
			jObject.put("silent_alarm_code",
					settings.getString("secret_alarm_code", ""));
		} catch (JSONException e) {
			// A JSON failure is only logged, and the request is still sent with the keys added
			// before it.
			Log.e("JSONException", e.toString());
		}

		// The URL ends with the stored member_id, or with nothing when that preference is absent.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,
				LifeLineEnterpriseApp.API_URL + "member/"
						+ settings.getString("member_id", ""), jObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Both callbacks dismiss the progress dialog shown before the request was
						// queued.
						LifeLineEnterpriseApp.get().dismissProgressDialog();
						Log.d("response", response.toString());
						// Only a response with an "id" counts as success; any other body dismisses
						// the dialog and leaves the user on this screen without a message.
						if (response.has("id")) {
							Crouton.makeText(mActivity,
									"Profile Changes Saved!", Style.CONFIRM)
									.show();
							// On first registration LifeLineActivity is opened while this activity
							// stays on the stack; when editing, the screen closes.
							if (!edit) {
								Intent intent = new Intent(mActivity,
										LifeLineActivity.class);
								startActivity(intent);
							} else {
								finish();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError response) {
						LifeLineEnterpriseApp.get().dismissProgressDialog();
						// A failed request is logged and shown; the locally committed values remain.
						Log.d("Error.Response", "" + response.toString());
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
		// The dialog is shown before the request is queued, so a callback can never dismiss it
		// before it appears.
		LifeLineEnterpriseApp.get().setProgressDialog(mActivity,
				"Updating Info...");
		LifeLineEnterpriseApp.get().getRequestQueue().add(request);
	}

}
