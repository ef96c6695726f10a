/*
 * Gives the tab and walkthrough fragments shared location fields and one dialog that sends the
 * user to the system location settings.
 */
package com.obrodor.lifelineEDU.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Base of the tab and walkthrough pages: a Sherlock fragment with the location client, the last
 * fix and the dialog that asks for location services.
 */
public class BaseFragment extends SherlockFragment {

    protected GoogleApiClient mGoogleApiClient;
    protected Location mCurrentLocation;

    /**
     * Built on getActivity(), so it must be called while the fragment is attached. Settings opens
     * the platform's location source screen and closes the dialog; Cancel and the back button only
     * close it.
     */
    protected void requestLocationServicesDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Location Services Disabled")
                .setMessage("Your location is needed. Please turn on location services.")
                .setCancelable(true)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
