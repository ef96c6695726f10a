/*
 * Shows a live map of reports that it fetches from the server for the current camera position, and
 * fills a three-row drawer with notifications and reports. onStart connects the Play services
 * location client. onConnected stores the last known position and calls setUpMapIfNeeded, which
 * waits for the map, centres it and starts pullData. Each response rebuilds the lists, redraws the
 * markers and refills the drawer through setUpTrendingReports, which also clears
 * updatingInSession. The camera listener and that method share updatingInSession and
 * updatePending, so camera moves made during a fetch collapse into one later fetch. The share
 * buttons build their text from the first report in reportList.
 */
package com.obrodor.lifelineEDU.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.zenmelix.drawer.DragLayout;
import com.zenmelix.drawer.DraggedDrawer;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.activity.EducationActivity;
import com.obrodor.lifelineEDU.activity.ReportDetailsActivity;
import com.obrodor.lifelineEDU.model.Notification;
import com.obrodor.lifelineEDU.model.Report;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the connection callback and the failure listener of the location client built in
 * onCreateView, so connect() in onStart leads to onConnected or onConnectionFailed below.
 */
public class LiveMapFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Device position; both stay 0.0 until onConnected or the resolution result in
     * onActivityResult sets them. They centre the camera once and are sent with every fetch.
     */
    double gps_latitude;
    double gps_longitude;
    /**
     * Static, so it outlives one fragment instance; onCreateView detaches the previous view from
     * its parent before the field is reassigned.
     */
    public static View view;
    Activity mActivity;
    private UiLifecycleHelper uiHelper;
    /**
     * Replaced by a new list on each response, never cleared in place; marker titles and the
     * drawer rows index into whichever list is current.
     */
    ArrayList<Report> reportList = new ArrayList<>();
    /**
     * Rebuilt from the response's "trending" array on each fetch, the same way reportList is
     * rebuilt.
     */
    ArrayList<Report> trendingList = new ArrayList<>();
    /**
     * Rebuilt on each response; its entries take the drawer rows before any report does.
     */
    ArrayList<Notification> notificationsList = new ArrayList<>();

    /**
     * Static, and set either in onCreateView or by the poll in setUpMapIfNeeded; onDestroy sets it
     * back to null, and displayMapPoints is skipped while it is null.
     */
    static GoogleMap mMap;
    DragLayout drawerLayout;
    DraggedDrawer filterDrawer;
    DraggedDrawer trendingReports;
    /**
     * Each flag mirrors one drawer and flips on every tap of its handle; a click on a trending row
     * also resets trendingReportsIsOpen when it closes that drawer.
     */
    boolean trendingReportsIsOpen = false;
    boolean filterIsOpen = false;
    /**
     * True from the start of pullData until setUpTrendingReports or the error listener resets it;
     * while it is true, camera moves only set updatePending.
     */
    boolean updatingInSession = false;
    boolean updatePending = false;
    // The GPS listener of the current connection, removed again in onStop.
    LocationListener mlocListener;
    // Runs the Add icon's pulse loop; one loop at a time.
    final Handler pulseHandler = new Handler();
    ProgressDialog pd;
    /**
     * Private preferences that hold the first-open flag and the organization id sent with each
     * fetch; the editor is shared by the whole fragment.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in a field because the later listeners, dialogs and intents all need a Context
        // after this method returns.
        mActivity = getActivity();
        settings = mActivity.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
        editor = settings.edit();

        TagManager tagManager = TagManager.getInstance(mActivity);
        DataLayer dl = tagManager.getDataLayer();
        dl.pushEvent("openScreen", DataLayer.mapOf("screenName", "live map"));
        dl.pushEvent("interaction", DataLayer.mapOf("eCategory", "ux", "eAction", "nav click", "eLabel", "map"));

        // The flag is committed before EducationActivity starts, so that screen opens only the
        // first time the map is shown, even if the user leaves it at once.
        if(!settings.getBoolean("map_opened_first_time", false)) {
            editor.putBoolean("map_opened_first_time", true).commit();

            Intent intent = new Intent(mActivity, EducationActivity.class);
            startActivity(intent);
        }

        setHasOptionsMenu(true);

        // Built here but connected only in onStart, which runs after onCreateView, so onConnected
        // cannot fire before the view and drawers exist.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        Localytics.tagScreen("Live Map Viewed");

        // Facebook's helper needs every lifecycle call; onResume, onPause, onSaveInstanceState,
        // onActivityResult and onDestroy below forward to it, so a share dialog's result reaches
        // it.
        uiHelper = new UiLifecycleHelper(mActivity, null);
        uiHelper.onCreate(savedInstanceState);

        // A view that still has a parent cannot be attached again, so the view left by an earlier
        // instance is removed from its container first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // If inflation throws InflateException, view keeps its earlier value and all the setup
        // below runs on that older view.
        try {
            view = inflater.inflate(R.layout.fragment_live_map, container, false);
        } catch (InflateException e) {
        }

        // The map fragment sits inside this fragment's layout, so it is registered with the child
        // fragment manager, not the activity's.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Only a fresh creation takes the map here; on re-creation mMap keeps its static value, or
        // stays null until the poll in setUpMapIfNeeded fills it.
        if (savedInstanceState == null) {
            mMap = mapFragment.getMap();
        }

        // Both methods look up views in the newly inflated layout, so they must run after the
        // inflate above and before the view is returned.
        setUpDrawers();
        setUpMapFilters();

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing the static map stops a later instance from drawing on this instance's map, and
        // removing the pulse callbacks stops runnables that hold the old menu.
        super.onDestroy();
        mMap = null;
        pulseHandler.removeCallbacksAndMessages(null);

        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    /**
     * This waits 500 ms, then polls every 100 ms until a map is available; the poll ends once the
     * fragment is no longer attached (its tab was left). Only then does it
     * configure the map, centre the camera, register the camera listener and start the first
     * fetch. The lookup here goes through this fragment's child fragment manager, which holds the
     * nested map fragment.
     */
    private void setUpMapIfNeeded() {
        // A Handler built with no arguments uses the looper of the calling thread, and the
        // runnable reposts itself on this same handler until the map is found.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (mMap == null) {
                    // Each miss queries the map again and checks after 100 ms; if the query made
                    // at 500 ms already returns the map, configuration happens on the next run at
                    // 600 ms.
                    mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
                    handler.postDelayed(this, 100);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setCompassEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);

                    Log.d("location", gps_latitude + " " + gps_longitude);

                    // Centres on the stored device position at zoom 14, which callers set just
                    // before they call this method.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps_latitude, gps_longitude), 14));

                    // Every camera change either fetches at once or, if a fetch is running, sets
                    // updatePending so setUpTrendingReports fetches again when the current one
                    // ends.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                        @Override
                        public void onCameraChange(CameraPosition arg0) {

                            if (updatingInSession) {
                                updatePending = true;
                            } else {
                                pullData();
                            }

                        }
                    });

                    // Fetches for the starting camera position straight away instead of waiting
                    // for a camera change.
                    pullData();
                }
            }
        }, 500);
    }

    /**
     * Redraws every marker on each response: clear() removes all markers, then one marker per
     * report is added, with its title holding the report's index as text.
     */
    private void displayMapPoints() {

        // The five icons are loaded once per redraw and shared by all markers of the same type.
        BitmapDescriptor disturbanceBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_disturbance);
        BitmapDescriptor repairBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_repair);
        BitmapDescriptor shadyBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_shady);
        BitmapDescriptor meetupBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_meetup);
        BitmapDescriptor otherBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_other);

        this.mMap.clear();

        for (int i = 0; i < reportList.size(); i++) {

            MarkerOptions opts;
            Report report = reportList.get(i);

            // Any type outside the four named ones gets the "other" icon, so a type such as "fire"
            // still shows on the map.
            if (report.type.equals("shady-activity")) {
                opts = new MarkerOptions().icon(shadyBitmap);
            } else if (report.type.equals("disturbance")) {
                opts = new MarkerOptions().icon(disturbanceBitmap);
            } else if (report.type.equals("repair-needed")) {
                opts = new MarkerOptions().icon(repairBitmap);
            } else if(report.type.equals("meetup")) {
                opts = new MarkerOptions().icon(meetupBitmap);
            } else if(report.type.equals("other")) {
                opts = new MarkerOptions().icon(otherBitmap);
            } else {
                opts = new MarkerOptions().icon(otherBitmap);
            }

            // lat and lon come from the server as strings and are parsed here, so each must hold a
            // decimal number.
            opts.position(new LatLng(Double.parseDouble(report.lat), Double.parseDouble(report.lon)));
            // The title is the list index as text; for example, the third report's marker has the
            // title "2", which the click listener parses back to fetch reportList.get(2).
            opts.title("" + i);

            mMap.addMarker(opts);
        }
        // Returning true consumes the click, so the map's default behaviour of showing an info
        // window and moving the camera does not happen; the report details open instead.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                int id = Integer.parseInt(marker.getTitle());
                showReportDetails(reportList.get(id));

                return true;
            }
        });

    }

    /**
     * Sets the in-session guard, builds the request body from the device position and the current
     * camera, and queues a POST; the response and error listeners below run later, after this
     * method has returned.
     */
    public void pullData() {

        updatingInSession = true;

        // Every fetch goes through the app's one request queue.
        RequestQueue queue = LifeLineEnterpriseApp.get().getRequestQueue();

        String url = LifeLineEnterpriseApp.API_URL + "reports/all";

        JSONObject object = new JSONObject();
        try {
            // The organization id falls back to "1" when preferences do not have one yet.
            object.put("organization_id", settings.getString("organization_id", "1"));
            object.put("lat", gps_latitude);
            object.put("lon", gps_longitude);
            // Reads the camera target and zoom from mMap. If building the body throws anything,
            // the method returns without queuing a request and without clearing updatingInSession.
            object.put("map_lat", mMap.getCameraPosition().target.latitude);
            object.put("map_lon", mMap.getCameraPosition().target.longitude);
            object.put("map_zoom", mMap.getCameraPosition().zoom);
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }

        // A JsonObjectRequest sends the body as JSON and hands back the parsed reply object to the
        // listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // New lists are created before parsing, so no entries from the previous fetch
                // remain. Each of the three sections has its own try, so a JSONException stops
                // only that section and keeps the items parsed before the failing element.
                notificationsList = new ArrayList<>();
                trendingList = new ArrayList<>();
                reportList = new ArrayList<>();

                try {
                    // Each notification needs id, name, msg and created_at; a missing key throws
                    // and ends the notifications loop at that element.
                    JSONArray notificationsJArray = response.getJSONArray("notifications");
                    Log.i("notification response", notificationsJArray.toString());
                    for(int k = 0; k < notificationsJArray.length(); k++) {
                        JSONObject notificationObject = notificationsJArray.getJSONObject(k);

                        Notification newNotification = new Notification();
                        newNotification.id = notificationObject.getString("id");
                        newNotification.name = notificationObject.getString("name");
                        newNotification.msg = notificationObject.getString("msg");
                        newNotification.created_at = notificationObject.getString("created_at");

                        notificationsList.add(newNotification);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray trendingJArray = response.getJSONArray("trending");
                    Log.i("trending response", trendingJArray.toString());
                    for(int k = 0; k < trendingJArray.length(); k++) {
                        JSONObject trendingObject = trendingJArray.getJSONObject(k);

                        Report trendingReport = new Report();
                        trendingReport.id = trendingObject.getString("id");
                        trendingReport.member_id = trendingObject.getString("member_id");
                        trendingReport.lat = trendingObject.getString("lat");
                        trendingReport.lon = trendingObject.getString("lon");
                        trendingReport.address = trendingObject.getString("address");
                        trendingReport.city = trendingObject.getString("city");
                        trendingReport.state = trendingObject.getString("state");
                        trendingReport.zip = trendingObject.getString("zip");
                        trendingReport.message = trendingObject.getString("message");
                        trendingReport.type = trendingObject.getString("type");
                        trendingReport.created_at = trendingObject.getString("created_at");
                        trendingReport.anonymous = trendingObject.getString("anonymous");
                        // org.json's getString returns the text "null" for a JSON null, so
                        // {"anonymous": null} becomes "null" here and is stored as "0".
                        if(trendingReport.anonymous.equals("null")) {
                            trendingReport.anonymous = "0";
                        }
                        // getString on a nested object returns its JSON text, and on a JSON null
                        // it returns "null"; only a real member object gives a name, and any other
                        // case becomes "Anonymous".
                        if(trendingObject.has("member") && !trendingObject.getString("member").toLowerCase().equals("null")) {
                            trendingReport.reported_by = trendingObject.getJSONObject("member").getString("name");
                        } else {
                            trendingReport.reported_by = "Anonymous";
                        }
                        // A missing or null media entry leaves an empty path, which
                        // showReportDetails passes on as imagePath.
                        if(trendingObject.has("media") && !trendingObject.isNull("media")) {
                            trendingReport.path = trendingObject.getJSONObject("media").getString("url");
                        } else {
                            trendingReport.path = "";
                        }

                        trendingList.add(trendingReport);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Reports are parsed the same way as trending entries; these are the ones
                    // drawn as markers and used by the drawer rows and the share texts.
                    JSONArray reportsJArray = response.getJSONArray("reports");
                    Log.i("reports response", reportsJArray.toString());
                    for(int k = 0; k < reportsJArray.length(); k++) {
                        JSONObject reportObject = reportsJArray.getJSONObject(k);

                        Report newReport = new Report();
                        newReport.id = reportObject.getString("id");
                        newReport.member_id = reportObject.getString("member_id");
                        newReport.lat = reportObject.getString("lat");
                        newReport.lon = reportObject.getString("lon");
                        newReport.address = reportObject.getString("address");
                        newReport.city = reportObject.getString("city");
                        newReport.state = reportObject.getString("state");
                        newReport.zip = reportObject.getString("zip");
                        newReport.message = reportObject.getString("message");
                        newReport.type = reportObject.getString("type");
                        newReport.created_at = reportObject.getString("created_at");
                        newReport.anonymous = reportObject.getString("anonymous");
                        if(newReport.anonymous.equals("null")) {
                            newReport.anonymous = "0";
                        }
                        if(reportObject.has("member") && !reportObject.getString("member").toLowerCase().equals("null")) {
                            newReport.reported_by = reportObject.getJSONObject("member").getString("name");
                        } else {
                            newReport.reported_by = "Anonymous";
                        }
                        if(reportObject.has("media") && !reportObject.isNull("media")) {
                            newReport.path = reportObject.getJSONObject("media").getString("url");
                        } else {
                            newReport.path = "";
                        }

                        reportList.add(newReport);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // onDestroy may already have cleared the map when a late response arrives, so
                // markers are drawn only while a map exists.
                if (mMap != null) {
                    displayMapPoints();
                }

                // Always runs, even when every section failed to parse, because it is the step
                // that clears updatingInSession and starts any pending fetch.
                setUpTrendingReports();

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError response) {

                // Only the error is logged; the lists, markers and drawer keep what the last good
                // response set.
                Log.d("Error", response.toString());
                // A failed fetch releases the in-session guard, so the next camera move fetches.
                updatingInSession = false;
            }
        }) {

            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);

                return params;
            }
        };

        // The app-wide queue runs the request in the background; the listeners above are later
        // called on the main thread.
        queue.add(request);
    }

    @Override
    public void onConnected(Bundle dataBundle) {

        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        //defines listener to record new locations as the user moves
        mlocListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                //record most recent location, but don't affect the map
                mCurrentLocation = location;
            }
        };

        // Zero minimum time and distance deliver every GPS fix; these fixes update
        // mCurrentLocation only, never gps_latitude, gps_longitude or the camera.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER , 0, 0, mlocListener);

        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // getLastLocation returns null when no location is known yet, for example on a device with
        // location turned off.
        if(mCurrentLocation == null) {

            requestLocationServicesDialog();

        } else {

            gps_latitude = mCurrentLocation.getLatitude();
            gps_longitude = mCurrentLocation.getLongitude();

            Log.d("location", gps_latitude + " " + gps_longitude);

            setUpMapIfNeeded();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(mActivity,
                        9000);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            // If no resolution is available, log the error code.
            Log.d("connectionResult",""+ connectionResult.getErrorCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e("Activity", String.format("Error: %s", error.toString()));
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    Log.i("Activity", "Success!");
                }
            });
        }

        // Decide what to do based on the original request code
        switch (requestCode) {

            case 9000:
            /*
             * If the result code is Activity.RESULT_OK, try
             * to get the location again
             */
                switch (resultCode) {
                    case Activity.RESULT_OK :
                        // Repeats onConnected's read of the last location but does not register a
                        // GPS listener again.
                        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                        if(mCurrentLocation == null) {

                            requestLocationServicesDialog();

                        } else {

                            gps_latitude = mCurrentLocation.getLatitude();
                            gps_longitude = mCurrentLocation.getLongitude();

                            Log.d("location", gps_latitude + " " + gps_longitude);

                            setUpMapIfNeeded();
                        }

                        break;
                    // A cancelled or failed resolution leaves the map without its setup and fetch
                    // until the client connects again.
                    default:

                        break;
                }
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onStart() {
        // Connecting leads to onConnected, which starts the map setup.
        super.onStart();
        // The client connects on every start and disconnects on every stop. onConnected can
        // therefore run more than once in this fragment's life; each stop removes its GPS listener.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        // mlocListener is null if the client never connected, so the GPS listener is removed only
        // when one was registered.
        mGoogleApiClient.disconnect();
        if (mlocListener != null)
            ((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // As the first item, Add is at index 0, which the pulse methods swap between icons.
        menu.add(Menu.NONE, 103, Menu.NONE, "Add").setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu subMenu = menu.addSubMenu("");
        subMenu
                .add(Menu.NONE, 105, Menu.NONE, "Account")
                .setIcon(R.drawable.ic_menu_account);
        subMenu
                .add(Menu.NONE, 100, Menu.NONE, "Test")
                .setIcon(R.drawable.ic_menu_test);
        subMenu
                .add(Menu.NONE, 106, Menu.NONE, "Wearable")
                .setIcon(R.drawable.ic_wearable);
        subMenu
                .add(Menu.NONE, 101, Menu.NONE, "Notifications")
                .setIcon(R.drawable.ic_menu_notifications);
        subMenu
                .add(Menu.NONE, 102, Menu.NONE, "Social Sharing")
                .setIcon(R.drawable.ic_menu_social);
        subMenu
                .add(Menu.NONE, 104, Menu.NONE, "Help")
                .setIcon(R.drawable.helpeps);
        // The submenu's own item carries the overflow icon and appears in the action bar when
        // there is room.
        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.ic_menu_overflow_white);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Pending pulse runnables are removed before a new loop starts, so a menu built again does
        // not run two loops at once.
        pulseHandler.removeCallbacksAndMessages(null);
        pulseAddReport(menu);

    }

    /**
     * Together with stopPulseAddReport this forms a loop: 5000 ms after a call, Add shows the
     * pulse icon, and 500 ms later it gets its normal icon back and the cycle restarts, so the
     * pulse shows for 500 ms of every 5500 ms.
     */
    private void pulseAddReport(final Menu menu) {

        // The loop runs only while the menu has exactly two top-level items, Add and the submenu;
        // with any other count, item 0 gets the overflow icon and the loop ends.
        if(menu.size() == 2) {

            pulseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.getItem(0).setIcon(R.drawable.addreport_pulse);
                    stopPulseAddReport(menu);
                }
            }, 5000);

        } else {
            menu.getItem(0).setIcon(R.drawable.ic_menu_overflow_white);
        }
    }

    /**
     * Second half of the pulse loop; it restores the Add icon after 500 ms and calls
     * pulseAddReport again, under the same two-item check.
     */
    private void stopPulseAddReport(final Menu menu) {

        if(menu.size() == 2) {

            pulseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.getItem(0).setIcon(R.drawable.ic_menu_add);
                    pulseAddReport(menu);
                }
            }, 500);

        } else {
            menu.getItem(0).setIcon(R.drawable.ic_menu_overflow_white);
        }
    }

    /**
     * Makes each of the five filter rows flip its checkbox when tapped anywhere, so the whole row
     * works as the touch target.
     */
    private void setUpMapFilters() {

        RelativeLayout hospitalRow = (RelativeLayout) view.findViewById(R.id.hospital_row);
        final CheckBox hospitalCB = (CheckBox) view.findViewById(R.id.hospital_checkbox);
        hospitalRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hospitalCB.setChecked(!hospitalCB.isChecked());
            }
        });

        RelativeLayout policeRow = (RelativeLayout) view.findViewById(R.id.police_row);
        final CheckBox policeCB = (CheckBox) view.findViewById(R.id.police_checkbox);
        policeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                policeCB.setChecked(!policeCB.isChecked());
            }
        });

        RelativeLayout fireDepartmentRow = (RelativeLayout) view.findViewById(R.id.fire_department_row);
        final CheckBox fireDepartmentCB = (CheckBox) view.findViewById(R.id.fire_department_checkbox);
        fireDepartmentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fireDepartmentCB.setChecked(!fireDepartmentCB.isChecked());
            }
        });

        RelativeLayout sexOffendersRow = (RelativeLayout) view.findViewById(R.id.sex_offenders_row);
        final CheckBox sexOffendersCB = (CheckBox) view.findViewById(R.id.sex_offenders_checkbox);
        sexOffendersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sexOffendersCB.setChecked(!sexOffendersCB.isChecked());
            }
        });

        RelativeLayout crimeRow = (RelativeLayout) view.findViewById(R.id.crime_row);
        final CheckBox crimeCB = (CheckBox) view.findViewById(R.id.crime_checkbox);
        crimeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                crimeCB.setChecked(!crimeCB.isChecked());
            }
        });
    }

    /**
     * Fills the three drawer rows: notifications first, then reports from reportList, both in list
     * order, and leaves unused rows empty. For example, 1 notification and 5 reports give row 1
     * the notification and rows 2 and 3 reports 0 and 1.
     */
    private void setUpTrendingReports() {

        ImageView trending1Icon = (ImageView) view.findViewById(R.id.image_1);
        ImageView trending2Icon = (ImageView) view.findViewById(R.id.image_2);
        ImageView trending3Icon = (ImageView) view.findViewById(R.id.image_3);
        TextView trending1Text = (TextView) view.findViewById(R.id.text_1);
        TextView trending2Text = (TextView) view.findViewById(R.id.text_2);
        TextView trending3Text = (TextView) view.findViewById(R.id.text_3);

        // Each branch covers one notification count and passes null for the rows with no item;
        // with 3 or more notifications no report is shown at all.
        if(notificationsList.size() == 0) {

            if(reportList.size() == 0) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, null, null);
                setTrendingRowInfo(trending2Icon, trending2Text, 2, null, null);
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, null);

            } else if(reportList.size() == 1) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, null, reportList.get(0));
                setTrendingRowInfo(trending2Icon, trending2Text, 2, null, null);
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, null);

            } else if(reportList.size() == 2) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, null, reportList.get(0));
                setTrendingRowInfo(trending2Icon, trending2Text, 2, null, reportList.get(1));
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, null);

            } else if(reportList.size() >= 3) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, null, reportList.get(0));
                setTrendingRowInfo(trending2Icon, trending2Text, 2, null, reportList.get(1));
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, reportList.get(2));
            }

        } else if(notificationsList.size() == 1) {

            if(reportList.size() == 0) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, notificationsList.get(0), null);
                setTrendingRowInfo(trending2Icon, trending2Text, 2, null, null);
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, null);

            } else if(reportList.size() == 1) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, notificationsList.get(0), null);
                setTrendingRowInfo(trending2Icon, trending2Text, 2, null, reportList.get(0));
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, null);

            } else if(reportList.size() >= 2) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, notificationsList.get(0), null);
                setTrendingRowInfo(trending2Icon, trending2Text, 2, null, reportList.get(0));
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, reportList.get(1));
            }

        } else if(notificationsList.size() == 2) {

            // With two notifications only one row is left for a report, so at most reportList's
            // first item is shown.
            if(reportList.size() == 0) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, notificationsList.get(0), null);
                setTrendingRowInfo(trending2Icon, trending2Text, 2, notificationsList.get(1), null);
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, null);

            } else if(reportList.size() >= 1) {

                setTrendingRowInfo(trending1Icon, trending1Text, 1, notificationsList.get(0), null);
                setTrendingRowInfo(trending2Icon, trending2Text, 2, notificationsList.get(1), null);
                setTrendingRowInfo(trending3Icon, trending3Text, 3, null, reportList.get(0));
            }

        } else if(notificationsList.size() >= 3) {

            setTrendingRowInfo(trending1Icon, trending1Text, 1, notificationsList.get(0), null);
            setTrendingRowInfo(trending2Icon, trending2Text, 2, notificationsList.get(1), null);
            setTrendingRowInfo(trending3Icon, trending3Text, 3, notificationsList.get(2), null);

        }

        // The share listeners are set again on each refill; each builds its text when clicked,
        // from whatever reportList holds at that moment.
        ImageView fb = (ImageView) view.findViewById(R.id.fb);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String, String> values = new HashMap<String, String>();
                values.put("Type", "Facebook");
                Localytics.tagEvent("Report Shared", values);

                TagManager tagManager = TagManager.getInstance(mActivity);
                DataLayer dl = tagManager.getDataLayer();
                dl.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "share report", "eLabel", "facebook"));

                postToFacebook();
            }
        });

        ImageView tw = (ImageView) view.findViewById(R.id.tw);
        tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String, String> values = new HashMap<String, String>();
                values.put("Type", "Twitter");
                Localytics.tagEvent("Report Shared", values);

                TagManager tagManager = TagManager.getInstance(mActivity);
                DataLayer dl = tagManager.getDataLayer();
                dl.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "share report", "eLabel", "twitter"));

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getTwitterTextToShare());
                // saveImageFromResource copies the image before the intent is sent and returns
                // only the file name, which is joined with the external storage directory again
                // here.
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), saveImageFromResource())));
                startActivity(sharingIntent);
            }
        });

        ImageView message = (ImageView) view.findViewById(R.id.message);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String, String> values = new HashMap<String, String>();
                values.put("Type", "SMS");
                Localytics.tagEvent("Report Shared", values);

                TagManager tagManager = TagManager.getInstance(mActivity);
                DataLayer dl = tagManager.getDataLayer();
                dl.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "share report", "eLabel", "sms"));

                // An "sms:" URI with no recipient opens a messaging app, with the text passed in
                // the sms_body extra.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                intent.putExtra("sms_body", getTextToShare());
                startActivity(intent);
            }
        });

        // The guard is released here, after the refill; a pending camera change then starts
        // exactly one new fetch, so three camera moves during one fetch lead to a single extra
        // fetch.
        updatingInSession = false;
        if(updatePending) {
            updatePending = false;
            pullData();
        }
    }

    private String getTwitterTextToShare() {

        String textToShare = "Check out the LifeLine Response app! Get app now. http://www.app.example/download.";

        if(reportList.size() > 0) {
            Report r = reportList.get(0);
            if(r.type.equals("disturbance")) {
                textToShare = "Disturbance reported, view now to see if you're in a safe area. http://www.app.example/download.";
            } else if(r.type.equals("shady-activity")) {
                textToShare = "Shady Activity reported, view now to see if you're in a safe area. http://www.app.example/download.";
            } else if(r.type.equals("meetup")) {
                textToShare = "Meetup reported, view now to see if you're in a safe area. http://www.app.example/download.";
            } else if(r.type.equals("repair-needed")) {
                textToShare = "Needed repair reported, view now to see if you're in a safe area. http://www.app.example/download.";
            } else if(r.type.equals("other")) {
                textToShare = "Activity reported, view now to see if you're in a safe area. http://www.app.example/download.";
            }
        }

        return textToShare;
    }

    private String getTextToShare() {

        String textToShare = "Check out the LifeLine Response app! Get app now. http://www.app.example/download.";

        if(reportList.size() > 0) {
            Report r = reportList.get(0);
            if(r.type.equals("disturbance")) {
                textToShare = "Disturbance has been reported near " + r.address + "; view now to see if you're in a safe area. Get app now. http://www.app.example/download.";
            } else if(r.type.equals("shady-activity")) {
                textToShare = "Shady Activity has been reported near " + r.address + "; view now to see if you're in a safe area. Get app now. http://www.app.example/download.";
            } else if(r.type.equals("meetup")) {
                textToShare = "Meetup has been reported near " + r.address + "; view now to see if you're in a safe area. Get app now. http://www.app.example/download.";
            } else if(r.type.equals("repair-needed")) {
                textToShare = "Needed repair has been reported near " + r.address + "; view now to see if you're in a safe area. Get app now. http://www.app.example/download.";
            } else if(r.type.equals("other")) {
                textToShare = "Activity has been reported near " + r.address + "; view now to see if you're in a safe area. Get app now. http://www.app.example/download.";
            }
        }

        return textToShare;
    }

    /**
     * trendingRow chooses row_1, row_2 or row_3 for the click listener, while the icon and text
     * views come from the caller. A notification takes priority over a report when both are given,
     * and two nulls blank the row.
     */
    private void setTrendingRowInfo(ImageView image, TextView text, int trendingRow, final Notification notification, final Report report) {

        RelativeLayout trending1Row = (RelativeLayout) view.findViewById(R.id.row_1);
        RelativeLayout trending2Row = (RelativeLayout) view.findViewById(R.id.row_2);
        RelativeLayout trending3Row = (RelativeLayout) view.findViewById(R.id.row_3);

        // INVISIBLE keeps the row's space in the layout; the click listener of the chosen row is
        // removed so that tapping an empty row does nothing.
        if(notification == null && report == null) {

            image.setVisibility(View.INVISIBLE);
            text.setVisibility(View.INVISIBLE);
            (trendingRow == 1 ? trending1Row : trendingRow == 2 ? trending2Row : trending3Row).setOnClickListener(null);

        } else if(notification != null) {

            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // Every notification gets the same icon and the label "Notification"; its title and
            // text appear only in the dialog.
            image.setImageResource(R.drawable.ic_shade_other);
            text.setText("Notification");

            if(trendingRow == 1) {
                trending1Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(notification != null) {
                            showNotificationDialog(notification);
                        }
                    }
                });

            } else if(trendingRow == 2) {
                trending2Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(notification != null) {
                            showNotificationDialog(notification);
                        }
                    }
                });

            } else if(trendingRow == 3) {
                trending3Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(notification != null) {
                            showNotificationDialog(notification);
                        }
                    }
                });
            }

        } else if(report != null) {

            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);

            // Sets the icon and the label for each of the five report types.
            if(report.type.equals("disturbance")) {

                image.setImageResource(R.drawable.ic_shade_disturb);
                text.setText("Disturbance");

            } else if(report.type.equals("shady-activity")) {

                image.setImageResource(R.drawable.ic_shade_shady);
                text.setText("Shady Activity");

            } else if(report.type.equals("meetup")) {

                image.setImageResource(R.drawable.ic_shade_meetup);
                text.setText("Meet Up");

            } else if(report.type.equals("repair-needed")) {

                image.setImageResource(R.drawable.ic_shade_repair);
                text.setText("Repair Needed");

            } else if(report.type.equals("other")) {

                image.setImageResource(R.drawable.ic_shade_other);
                text.setText("Other");

            }

            // A report row centres the map on the report at zoom 14, closes the trending drawer
            // and resets its flag so the next handle tap opens it, then opens the report details.
            if(trendingRow == 1) {
                trending1Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(report != null) {
                            double lat = Double.parseDouble(report.lat);
                            double lon = Double.parseDouble(report.lon);

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));

                            drawerLayout.closeDrawer(trendingReports, true);
                            trendingReportsIsOpen = false;
                            showReportDetails(report);
                        }
                    }
                });

            } else if(trendingRow == 2) {
                trending2Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(report != null) {
                            double lat = Double.parseDouble(report.lat);
                            double lon = Double.parseDouble(report.lon);

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));

                            drawerLayout.closeDrawer(trendingReports, true);
                            trendingReportsIsOpen = false;
                            showReportDetails(report);
                        }
                    }
                });

            } else if(trendingRow == 3) {
                trending3Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(report != null) {
                            double lat = Double.parseDouble(report.lat);
                            double lon = Double.parseDouble(report.lon);

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));

                            drawerLayout.closeDrawer(trendingReports, true);
                            trendingReportsIsOpen = false;
                            showReportDetails(report);
                        }
                    }
                });
            }
        }
    }

    /**
     * Connects each drawer handle to its drawer; the open flags flip on each tap, so each handle
     * opens its drawer and closes it on the next tap.
     */
    private void setUpDrawers() {

        /*
            Setup handles for drawers
         */

        drawerLayout = (DragLayout) view.findViewById(R.id.drawer_layout);

        trendingReports = (DraggedDrawer) view.findViewById(R.id.trending_reports);
        TextView trendingReportsHandle = (TextView) view.findViewById(R.id.trending_report_handle);
        trendingReportsHandle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(!trendingReportsIsOpen) {

                    // Analytics are recorded only when the drawer opens, not when it closes.
                    Localytics.tagScreen("Trending Reports Viewed");

                    TagManager tagManager = TagManager.getInstance(mActivity);
                    DataLayer dl = tagManager.getDataLayer();
                    dl.pushEvent("openScreen", DataLayer.mapOf("screenName", "trending reports"));

                    drawerLayout.openDrawer(trendingReports, true);
                } else {
                    drawerLayout.closeDrawer(trendingReports, true);
                }

                trendingReportsIsOpen = !trendingReportsIsOpen;
            }

        });

        // The filter handle works the same way as the trending handle, but without analytics.
        filterDrawer = (DraggedDrawer) view.findViewById(R.id.filter_drawer);
        ImageView filterHandle = (ImageView) view.findViewById(R.id.filter_handle);
        filterHandle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(!filterIsOpen) {
                    drawerLayout.openDrawer(filterDrawer, true);
                } else {
                    drawerLayout.closeDrawer(filterDrawer, true);
                }

                filterIsOpen = !filterIsOpen;
            }
        });
    }

    /**
     * A cancelable dialog with the notification's name as title and its message as body; Done only
     * dismisses it.
     */
    private void showNotificationDialog(Notification notification) {

        new AlertDialog.Builder(mActivity)
                .setTitle(notification.name)
                .setMessage(notification.msg)
                .setCancelable(true)
                .setPositiveButton("Done", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds a description from the first report's type and address, then presents Facebook's
     * share dialog if the device supports it, or shows an alert message if it does not.
     */
    private void postToFacebook() {

        String textToShare = "Check out the LifeLine Response app!";

        if(reportList.size() > 0) {
            Report r = reportList.get(0);
            if(r.type.equals("disturbance")) {
                textToShare = "Disturbance has been reported near " + r.address + "; if you are in this area please be aware.";
            } else if(r.type.equals("shady-activity")) {
                textToShare = "Shady Activity has been reported near " + r.address + "; if you are in this area please be aware.";
            } else if(r.type.equals("meetup")) {
                textToShare = "Meet Up has been reported near " + r.address + "; if you are in this area please be aware.";
            } else if(r.type.equals("repair-needed")) {
                textToShare = "Needed repair has been reported near " + r.address + "; if you are in this area please be aware.";
            } else if(r.type.equals("other")) {
                textToShare = "Activity has been reported near " + r.address + "; if you are in this area please be aware.";
            }
        }

        if (FacebookDialog.canPresentShareDialog(mActivity,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity)
                    .setName("LifeLine Response App")
                    .setLink("http://www.app.example/download")
                    .setPicture("https://reports.example/img/android_image.png")
                    .setDescription(textToShare + "\n\nGet the LifeLine Response app now to see if you are in a safe area.")
                    .build();

            // Tracking the pending call lets uiHelper match the dialog's result when
            // onActivityResult forwards it, which calls the onError or onComplete callback there.
            uiHelper.trackPendingDialogCall(shareDialog.present());

        } else {

            Crouton.showText(mActivity, "Facebook App is not installed on device.", Style.ALERT);

        }
    }

    /**
     * Passes the report's fields as string extras under fixed keys; lat, lon, member_id, city,
     * state and zip are not passed.
     */
    private void showReportDetails(Report report) {

        Intent intent = new Intent(mActivity, ReportDetailsActivity.class);
        intent.putExtra("id", report.id);
        intent.putExtra("type", report.type);
        intent.putExtra("message", report.message);
        intent.putExtra("imagePath", report.path);
        intent.putExtra("dateCreatedAt", report.created_at);
        intent.putExtra("address", report.address);
        intent.putExtra("reported_by", report.reported_by);
        intent.putExtra("anonymous", report.anonymous);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Forwards the resume to the Facebook helper, which onCreateView creates before this can
        // run.
        super.onResume();
        if (uiHelper != null) {
            uiHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        // Forwards the pause to the Facebook helper, in the same way as onResume.
        super.onPause();
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    /**
     * Copies a drawable resource to image.png in external storage each time it is called,
     * overwriting the previous copy. try-with-resources closes both streams, and the name is
     * returned even when copying fails.
     */
    private String saveImageFromResource() {

        try (InputStream in = getResources().openRawResource(R.drawable.email_image);
             OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.png"))) {

            copyFile(in, out);
            out.flush();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            e.printStackTrace();
        }

        return "image.png";
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte resource is written
     * as 1024, 1024 and 452 bytes. Neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The Facebook helper saves its pending dialog state into the same bundle that
        // onCreateView passes back to uiHelper.onCreate.
        super.onSaveInstanceState(outState);
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

}
