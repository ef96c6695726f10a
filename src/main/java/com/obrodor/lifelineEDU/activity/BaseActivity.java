/*
 * Gives every screen Up-as-Back handling, and holds the location client and last fix that
 * subclasses create and fill.
 */
package com.obrodor.lifelineEDU.activity;

import android.location.Location;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Base of every screen: a Sherlock activity whose Up button acts as Back, with the location
 * client and the last fix that the alarm screens keep.
 */
public class BaseActivity extends SherlockFragmentActivity {

    protected GoogleApiClient mGoogleApiClient;
    protected Location mCurrentLocation;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow reports android.R.id.home. Routing it to onBackPressed closes the screen as
        // Back does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
