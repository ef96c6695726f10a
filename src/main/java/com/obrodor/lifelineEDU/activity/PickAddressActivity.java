/*
 * A map screen for choosing a location, opened with a starting latitude and longitude. Three
 * things update the shared coordinate fields: moving the map, searching a typed address with the
 * keyboard's search action, and the starting extras. Each change is reverse-geocoded into the
 * address field. The map is obtained by polling after onCreate, and only then is the camera
 * listener attached. The done button returns the current coordinates as strings.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PickAddressActivity extends BaseActivity {
	
	Button doneButton;
	/**
	 * The location the screen will return; it is overwritten by search results and by every camera
	 * move.
	 */
	double gps_latitude, gps_longitude;
	EditText addressET;
	/**
	 * Static, so one reference is shared by all instances; onDestroy clears it so that a later
	 * screen looks up its own map.
	 */
	static GoogleMap mMap;
	Activity mActivity;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.activity_pick_address);
        
        mActivity = this;
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Localytics.tagScreen("Add Report Map Viewed");
        
        setTitle("Move Map to Choose Location");
        
        Bundle anExtra = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 for a missing key.
		gps_latitude = anExtra.getDouble("lat");
		gps_longitude = anExtra.getDouble("lon");
        
        addressET = (EditText) findViewById(R.id.address);
        // Tapping the field empties it so a new search can be typed.
        addressET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addressET.setText("");				
			}
		});
        addressET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled; any other action returns false and gets the
                // default handling.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {
    				Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
    				try {
    					// Geocoder blocks the UI thread. Only the first match is used; with no
    					// match, the location and map stay where they were. A map not yet set up
    					// is centred on the match once it is.
    					List<Address> addresses = geocoder.getFromLocationName(v.getText().toString(), 1);
    					if (addresses != null && addresses.size()>0) {
	    					gps_latitude = addresses.get(0).getLatitude();
	    					gps_longitude = addresses.get(0).getLongitude();
	    			 		if (mMap != null)
	    			 		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps_latitude, gps_longitude), 13));
    			        }
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
                	// The keyboard is hidden whatever the search result, including no match and
                	// IOException.
                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(addressET.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        
        // Fills the address field for the starting coordinates right away, before the map is
        // ready.
        geocodeAddress();
        
        doneButton = (Button) findViewById(R.id.done_button);
       	doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent resultIntent = new Intent();
				// The coordinates are sent as strings, for example "37.42", so the caller must
				// parse them.
				resultIntent.putExtra("lat", ""+gps_latitude);
		        resultIntent.putExtra("lon", ""+gps_longitude);
			    setResult(Activity.RESULT_OK, resultIntent);
			    finish();
			}
		});
	    
        // Setup map
        setUpMapIfNeeded();
    }
	
	private void setUpMapIfNeeded() {
		// The first check runs after 500 ms. While the map is null, the code fetches it and checks
		// again 100 ms later, and the configuring branch runs on that later check. Example: if the
		// map is available at once, it is fetched at 500 ms and set up at 600 ms.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A screen already destroyed neither looks up nor keeps a map.
				if (isDestroyed())
					return;
				if (mMap==null) {
					mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
					handler.postDelayed(this, 100);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			 		// Centres the map at zoom 13 on the current coordinates, which a search may
			 		// already have changed.
			 		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps_latitude, gps_longitude), 13));
			 		// Every camera change takes the map centre as the new location and
			 		// reverse-geocodes it on the UI thread. A search's moveCamera also lands here
			 		// once this listener is set.
			 		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition cPosition) {
							gps_latitude = cPosition.target.latitude;
							gps_longitude = cPosition.target.longitude;
							geocodeAddress();
						}
					});
				}
			}
		}, 500);
	}
	
	@Override
	public void onDestroy()
	{
	   super.onDestroy();
	   mMap = null;
	}
	
	private void geocodeAddress() {
		final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			// Asks for at most one address for the current coordinates.
			List<Address> addresses = geocoder.getFromLocation(gps_latitude, gps_longitude, 1);
			
			if (addresses == null || addresses.size() == 0) {
				// Both a null and an empty result show this text. An IOException leaves the
				// previous text unchanged.
				addressET.setText("Error reverse geocoding.");
			} else {
				Address address = addresses.get(0);
				addressET.setText(address.getAddressLine(0)+(address.getMaxAddressLineIndex() > 0 ? ", "+address.getAddressLine(1) : ""));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	    
	}
	
}
