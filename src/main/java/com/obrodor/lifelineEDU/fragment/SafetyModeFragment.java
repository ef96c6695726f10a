/*
 * Entry screen for Safety Mode. On creation it logs analytics, checks the stored disarm PIN,
 * profile fields and LifeLine flag, shows the PIN in a bar that later slides away, and builds a
 * location client. The client connects in onStart and disconnects in onStop. Once connected,
 * onConnected requests high-accuracy updates that keep mCurrentLocation current, and onPause
 * removes them. The thumb and timer buttons share one gate: a last-known location, network access,
 * then a subscription that has not expired. They launch ThumbModeActivity or SetTimerActivity, or
 * else show a dialog saying what is missing.
 */
package com.obrodor.lifelineEDU.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.activity.CodesActivity;
import com.obrodor.lifelineEDU.activity.LifeLineActivity;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.activity.ProfileActivity;
import com.obrodor.lifelineEDU.activity.RenewalActivity;
import com.obrodor.lifelineEDU.activity.SetTimerActivity;
import com.obrodor.lifelineEDU.activity.ThumbModeActivity;
import com.localytics.android.Localytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SafetyModeFragment extends BaseFragment implements 
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
LocationListener
{
	View view;

	Activity mActivity;
	
	ImageButton thumbButton, timerButton;
	
	TextView codesTV;
	
	/**
	 * Private preferences file that supplies disarm_code, the profile fields, has_lifeline and
	 * expiration_date to this screen.
	 */
	SharedPreferences settings;
	
	public static final SafetyModeFragment newInstance()
	{
		SafetyModeFragment f = new SafetyModeFragment();

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved){

        setHasOptionsMenu(true);
        mActivity = getActivity();
        
        //Google Analytics
        TagManager.getInstance(mActivity).getDataLayer()
        .pushEvent("openScreen", DataLayer.mapOf(
                "screenName", "safety mode"));
        
        TagManager.getInstance(mActivity).getDataLayer()
        .pushEvent("interaction", DataLayer.mapOf(
                "eCategory", "ux",
                "eAction", "nav click",
                "eLabel", "safety mode icon"));
        
        Localytics.tagScreen("Safety Mode Viewed");
		
		settings = mActivity.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
		
		view = inflater.inflate(R.layout.fragment_safetymode, group, false);
		
		// Runs on every view creation and may open dialogs right away. The buttons are still wired
		// up below, and their click handlers do not repeat these profile checks.
		checkProfileComplete();
		
		// Built here but not connected; connecting is tied to onStart and onStop, so the client is
		// live only while the fragment is started.
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
		
		codesTV = (TextView)view.findViewById(R.id.codes);
		// With no stored PIN, only the "DISARM PIN: " prefix is shown.
		codesTV.setText("DISARM PIN: " + settings.getString("disarm_code", ""));
		
		// Starts the countdown that later slides codesTV out of view.
		hideRedBar();
				
		thumbButton = (ImageButton)view.findViewById(R.id.btn_thumb_mode);
        thumbButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                	// The last location is null when no fix is known yet or the client is not
                	// connected. In that case the user is asked for location services before any
                	// other check.
                	mCurrentLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

                	if (mCurrentLocation == null){
                		requestLocationServicesDialog();
                	}
                	else if (!LifeLineEnterpriseApp.isOnline(mActivity))
                	{
                		noInternetDialog();
                	}
                	else 
                	{
                		// Expiry is checked last, only after location and network are available.
                		// An expired subscription gets a dialog whose OK opens RenewalActivity
                		// instead of Thumb Mode.
                		if (isExpired())
                		{
                			
                			new AlertDialog.Builder(mActivity)
                            .setTitle("Your subscription has expired.")
                            .setMessage("Please download the retail app to continue usage.")
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    //go to the renewal page!
                                    Intent intent = new Intent(mActivity, RenewalActivity.class);
                                    startActivity(intent);

                                }
                            })
                            .show();
                			
                		}
                		else
                		{
                			Intent intent = new Intent(mActivity, ThumbModeActivity.class);
                			startActivity(intent);
                		}
		            
                	}

                }

        });
		
		timerButton = (ImageButton)view.findViewById(R.id.btn_timer_mode);
        timerButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                	// Same gate as the thumb button, in the same order: location, then
                	// connectivity, then expiry; only the activity launched at the end differs.
                	mCurrentLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

                	if (mCurrentLocation == null){
                		requestLocationServicesDialog();
                	}
                	else if (!LifeLineEnterpriseApp.isOnline(mActivity))
                	{
                		noInternetDialog();
                	}
                	else 
                	{
                		if (isExpired())
                		{
                			
                			new AlertDialog.Builder(mActivity)
                            .setTitle("Your subscription has expired.")
                            .setMessage("Please download the retail app to continue usage.")
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    //go to the renewal page!
                                    Intent intent = new Intent(mActivity, RenewalActivity.class);
                                    startActivity(intent);

                                }
                            })
                            .show();
                			
                		}
                		else
                		{
                			Intent intent = new Intent(mActivity, SetTimerActivity.class);
                			startActivity(intent);
                		}
		            
                	}

                }

        });
		
		return view;
		
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
		
		// Updates are requested only here, because requestLocationUpdates needs a connected
		// client.
		startLocationUpdates();
		
	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	// A failure that has a resolution opens the system resolution screen. Its result goes to
    	// the hosting activity with request code 9000, not to this fragment's onActivityResult.
    	if (connectionResult.hasResolution()) {
        	try {
        		connectionResult.startResolutionForResult(
        			mActivity,
        			9000
        		);
        	} catch (IntentSender.SendIntentException e) {
        		// Log the error
        		e.printStackTrace();
        	}
        } else {
        	// A failure with no resolution is only logged by error code; the buttons then find no
        	// location and prompt for location services.
        	Log.d("connectionResult", "" + connectionResult.getErrorCode());
        }
    	
    	
    }

    @Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    
    	// No request code is handled; every result falls through to default.
    	switch (requestCode) {
            default:
                break;
    	}
    
    }
    
    @Override
    public void onStart() {
            super.onStart();

            // Connect the client.
            mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {

            // Disconnecting the client invalidates it.
            mGoogleApiClient.disconnect();

            super.onStop();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        SubMenu subMenu = menu.addSubMenu("");
        subMenu.add(Menu.NONE, 105, Menu.NONE, "Account").setIcon(R.drawable.ic_menu_account);
        subMenu.add(Menu.NONE, 100, Menu.NONE, "Test").setIcon(R.drawable.ic_menu_test);
        subMenu.add(Menu.NONE, 106, Menu.NONE, "Wearable").setIcon(R.drawable.ic_wearable);
        subMenu.add(Menu.NONE, 101, Menu.NONE, "Notifications").setIcon(R.drawable.ic_menu_notifications);
        subMenu.add(Menu.NONE, 102, Menu.NONE, "Social Sharing").setIcon(R.drawable.ic_menu_social);
        subMenu.add(Menu.NONE, 104, Menu.NONE, "Help").setIcon(R.drawable.helpeps);

        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.ic_menu_overflow_white);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    }
    
    private void hideRedBar(){
    	
    	// Runs for TIME_TO_SHOW_CODE seconds, converted to milliseconds; for example, a value of
    	// 10 hides the bar after 10000 ms. onTick is empty, so the 5000 ms tick interval has no
    	// effect and only onFinish matters.
    	new CountDownTimer(LifeLineEnterpriseApp.TIME_TO_SHOW_CODE*1000, 5000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
        		// slide the PIN bar up out of view
        		Animation slideOut = new TranslateAnimation(
				    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.3f
			    );
        		
                // The bar moves up by 30% of the parent's height over 1.5 s, starting slow and
                // speeding up.
                slideOut.setDuration(1500);
                // Keeps the bar at its moved position once the animation ends; without this it
                // would snap back into view.
                slideOut.setFillAfter(true);
                slideOut.setInterpolator(new AccelerateInterpolator());
                codesTV.startAnimation(slideOut);

            }
        }.start();
    	
    }
    
    private void noInternetDialog(){
    	
    	// Not cancelable, so the user has to press OK; nothing is retried afterwards.
    	new AlertDialog.Builder(mActivity)
        .setTitle("No Internet Connection")
        .setMessage("You have no internet connection. Try again when connected.")
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        })
        .show();
        
    }
    
    private void checkProfileComplete(){
                
        // Each value counts as missing when it is empty or the literal text "null"; an absent key
        // reads as empty.
        String gender = settings.getString("gender", "");
        String weight = settings.getString("weight", "");
        String hair_color = settings.getString("hair_color", "");
        String eye_color = settings.getString("eye_color", "");
        String ethnicity = settings.getString("ethnicity", "");
        String birthdate = settings.getString("birthday", "");
        String disarmCode = settings.getString("disarm_code", "");
        
        // The PIN check does not depend on the profile checks, so with no PIN and an incomplete
        // profile, two dialogs open, one above the other.
        if (disarmCode.equals("") || disarmCode.equals("null")){
        	new AlertDialog.Builder(mActivity)
            .setTitle("Disarm PIN Invalid")
            .setMessage("You need to set your disarm PIN before you can use Safety Mode.")
            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    //go to codes page
                	MainActivity.switchTab(0);
                    Intent intent = new Intent(mActivity, CodesActivity.class);
            		startActivity(intent);
                    
                    dialog.dismiss();

                }
            })
            .show();
        }
        
        // The LifeLine flag is read only in the else branch, so an incomplete profile suppresses
        // the LifeLine dialog and at most one of these two appears.
        if (gender.equals("") || weight.equals("") || hair_color.equals("") || eye_color.equals("") || ethnicity.equals("") || birthdate.equals("") || gender.equals("null") || weight.equals("null") || hair_color.equals("null") || eye_color.equals("null") || ethnicity.equals("null") || birthdate.equals("null")){
        	
        	new AlertDialog.Builder(mActivity)
            .setTitle("Profile Incomplete")
            .setMessage("You need to complete your profile before you can use Safety Mode.")
            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    //go to profile page
                	MainActivity.switchTab(0);
                    Intent intent = new Intent(mActivity, ProfileActivity.class);
                    intent.putExtra("edit", true);
            		startActivity(intent);
                    
                    dialog.dismiss();

                }
            })
            .show();
        }
        else
        {
            // Defaults to false, so a missing flag counts as having no LifeLine.
            boolean lifeline = settings.getBoolean("has_lifeline", false);
            if (!lifeline){
            	
            	new AlertDialog.Builder(mActivity)
                .setTitle("LifeLines Incomplete")
                .setMessage("You need to add at least one LifeLine before you can use Safety Mode.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        //go to lifeline page
                    	MainActivity.switchTab(0);
                        Intent intent = new Intent(mActivity, LifeLineActivity.class);
                        intent.putExtra("from_accounts", true);
                		startActivity(intent);
                        
                        dialog.dismiss();

                    }
                })
                .show();
            	
            }
            
        }
    }
    
    private boolean isExpired(){
    	
    	// Starts false, so an empty or unparsable expiration_date leaves the subscription treated
    	// as active.
    	boolean expired = false;
    	
    	String expDate = settings.getString("expiration_date", "");
  	  	
  	  	Date currentDate = new Date();
  	  	
  	  	// The stored string must match this pattern for parse to succeed; otherwise a
  	  	// ParseException is thrown and caught below.
  	  	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
  	  	
  	  	try {
  	  			Date expirationDate = sdf.parse(expDate);
  	  			// Expired only when the parsed moment is strictly before now; an equal moment
  	  			// still counts as active.
  	  			if (expirationDate.before(currentDate)) {
  	  				expired = true;
  	  			}
  	  	}
  	  	catch (ParseException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return expired;

    }

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onLocationChanged(Location location) {
        // Stores the newest fix; the button handlers overwrite it with getLastLocation when
        // clicked.
        mCurrentLocation = location;
		
	}
	
	private void startLocationUpdates() {
        
		LocationRequest mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 15 seconds
        mLocationRequest.setInterval(15000);
        // Set the fastest update interval to 5 seconds
        mLocationRequest.setFastestInterval(5000);

        // Passing this as the listener delivers each fix to onLocationChanged until
        // removeLocationUpdates is called with the same listener.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        
    }
    
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // removeLocationUpdates needs a connected client, so the call is skipped when the client
        // is not connected.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }
	
}
