/*
 * Opens the main screen's live map tab with Robolectric at a chosen GPS fix and checks the map,
 * the report markers, the drawers and the share buttons against the reports the test server holds
 * near LAT, LON. openMapAt grants location permission and sets the last known fix. map idles past
 * the tab's delayed setup and takes the GoogleMap out of its fragment, and fetches counts
 * completed report fetches through their log lines. Most tests wait for the four nearby reports to
 * become markers before acting, and clear the started-activity queue first so the education screen
 * or earlier starts are not read instead. FacebookVersions and a registered resolver let the
 * Facebook share path run without the app.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obrodor.lifelineEDU.activity.EducationActivity;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.activity.ReportDetailsActivity;
import com.zenmelix.drawer.DraggedDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.time.Duration;

/** The live map tab: education, reports near the user as markers, the drawers and sharing. */
@RunWith(AppTestRunner.class)
public class LiveMapTest extends TestSupport {

    /**
     * The fix the tests place the user at; the server's four reports lie close enough to it to
     * appear as markers at zoom 14.
     */
    static final double LAT = 40.7128, LON = -74.0060;

    /** Opens the main screen (tab 0, the live map) with the given last known fix, or none. */
    static MainActivity openMapAt(Double lat, Double lon) {
        // Granted before the activity is built so the tab's setup already has location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null lat leaves no fix at all; lon is then not read.
        if (lat != null) {
            locateAt(lat, lon);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The device's last known GPS fix. */
    static void locateAt(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The map of the live map tab, once the tab has set it up (it waits 500 ms for it). */
    static GoogleMap map(MainActivity main) {
        // 600 ms covers the tab's 500 ms delay with 100 ms to spare; idling less would read the
        // fragment before the map is set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The map fragment is a child of the fragment placed in android.R.id.content, so it is
        // found through that fragment's child manager.
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static int fetches() {
        // Each completed report fetch logs once under this tag, so the number of entries is the
        // number of fetches in this test.
        return ShadowLog.getLogsForTag("reports response").size();
    }

    static Marker markerWithIcon(GoogleMap map, int icon) {
        // Returns the first marker whose icon has the given drawable id; the AssertionError fails
        // the test when that kind of report is not on the map.
        for (Marker m : map.getMarkers()) {
            if (m.getIcon().getResourceId() == icon) {
                return m;
            }
        }
        throw new AssertionError("no marker with that icon");
    }

    /** Whether a view showing the text (e.g. a Crouton) is on the activity's screen. */
    static boolean shows(View v, String text) {
        // Depth-first search of the view tree for a TextView whose text equals the string exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // The instanceof check in the condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mapCentresOnTheUserAndShowsNearbyReports() {
        server();
        MainActivity main = openMapAt(LAT, LON);
        // The first open of the map starts the education screen, and Got it finishes it.
        Activity education = open(shadowOf(main).getNextStartedActivity());
        assertTrue(education instanceof EducationActivity);
        education.findViewById(R.id.got_it_button).performClick();
        assertTrue(education.isFinishing());

        GoogleMap map = map(main);
        // Four reports lie near the fix: three are checked by icon below, and the meet-up one is
        // clicked.
        idleUntil(() -> map.getMarkers().size() == 4);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LON, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        for (int icon : new int[] {R.drawable.ic_map_disturbance, R.drawable.ic_map_shady, R.drawable.ic_map_repair}) {
            markerWithIcon(map, icon);
        }
        // The meet-up marker's click opens the details screen with report 4's id, message and
        // reporter as extras.
        assertTrue(map.clickMarker(markerWithIcon(map, R.drawable.ic_map_meetup)));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("4", details.getStringExtra("id"));
        assertEquals("Walking group meets here at 6 pm.", details.getStringExtra("message"));
        assertEquals("Lee Park", details.getStringExtra("reported_by"));

        // the education screen comes on the first open only
        assertNull(shadowOf(openMapAt(LAT, LON)).getNextStartedActivity());
    }

    @Test
    public void cameraMovesDuringAFetchGiveOneMoreFetchWithTheLastCamera() {
        server();
        MainActivity main = openMapAt(LAT, LON);
        GoogleMap map = map(main);
        idleUntil(() -> fetches() == 1 && map.getMarkers().size() == 4);
        // the first pan starts a fetch; three more while it runs collapse into one more
        for (int i = 1; i <= 4; i++) {
            // Pans go i degrees north of the fix, from 41.7128 up to 44.7128, far outside the
            // reports' area.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + i, LON), 14));
        }
        idleUntil(() -> fetches() == 3);
        // Half a second of wall-clock idling after fetch 3 gives a fourth fetch time to appear,
        // which the next assertion rules out.
        long settled = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(3, fetches());
        // the map now shows what lies around the camera (far from the reports), not the user
        assertEquals(0, map.getMarkers().size());

        // a failed fetch does not stop the next pan from fetching
        String api = LifeLineEnterpriseApp.API_URL;
        // Nothing listens on port 1 of the loopback address, so the fetch fails and logs under
        // Error.
        LifeLineEnterpriseApp.API_URL = "http://127.0.0.1:1/v2/";
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 14));
        idleUntil(() -> !ShadowLog.getLogsForTag("Error").isEmpty());
        // Restored before the next pan so that pan fetches from the test server again.
        LifeLineEnterpriseApp.API_URL = api;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LON), 14));
        // Back at the fix, fetch 4 brings the four markers again.
        idleUntil(() -> fetches() == 4 && map.getMarkers().size() == 4);
    }

    @Test
    public void aRestartedMapKeepsOneGpsListener() {
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locateAt(LAT, LON);
        // The controller is kept so the same activity can be taken through a restart below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> map(screen.get()).getMarkers().size() == 4);
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // The GPS listener count after the first start, which the restart must leave unchanged.
        int listeners = gps.getLocationRequests(LocationManager.GPS_PROVIDER).size();
        screen.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listeners, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void withoutALocationTheLocationServicesDialogShows() {
        server();
        // No fix is set, so the tab has no location to centre on.
        MainActivity main = openMapAt(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Services Disabled", shadowOf(dialog).getTitle().toString());
        // Clears the education screen's start so the next read gets the settings intent.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Without a location no report fetch is made.
        assertEquals(0, fetches());
    }

    @Test
    public void drawersOpenAndCloseAndTheirRowsAct() {
        server();
        MainActivity main = openMapAt(LAT, LON);
        GoogleMap map = map(main);
        idleUntil(() -> map.getMarkers().size() == 4);
        shadowOf(main).clearNextStartedActivities();

        View handle = main.findViewById(R.id.trending_report_handle);
        DraggedDrawer trending = (DraggedDrawer) main.findViewById(R.id.trending_reports);
        // Each click on the handle toggles the trending drawer.
        handle.performClick();
        assertTrue(trending.isOpen());
        assertEquals(View.VISIBLE, main.findViewById(R.id.trending_content).getVisibility());
        // The three rows name their items' types: a notification, a meet-up and a repair.
        assertEquals("Notification", text(main, R.id.text_1));
        assertEquals("Meet Up", text(main, R.id.text_2));
        assertEquals("Repair Needed", text(main, R.id.text_3));
        handle.performClick();
        assertFalse(trending.isOpen());
        // Reopened so the rows are clicked with the drawer open.
        handle.performClick();

        // Row 1 is the campus notice, shown as a dialog rather than a move of the map.
        main.findViewById(R.id.row_1).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Campus notice", shadowOf(notice).getTitle().toString());
        assertEquals("Night shuttle runs every 20 minutes from the library.", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());

        // Row 3 closes the drawer, moves the camera onto its report (latitude 40.7142) and opens
        // details for id 3.
        main.findViewById(R.id.row_3).performClick();
        assertFalse(trending.isOpen());
        assertEquals(40.7142, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("3", shadowOf(main).getNextStartedActivity().getStringExtra("id"));
        handle.performClick();
        assertTrue(trending.isOpen());

        DraggedDrawer filters = (DraggedDrawer) main.findViewById(R.id.filter_drawer);
        main.findViewById(R.id.filter_handle).performClick();
        assertTrue(filters.isOpen());
        // Pairs of row id and checkbox id; clicking a row toggles its box, so two clicks bring it
        // back to unchecked.
        int[][] rows = {{R.id.hospital_row, R.id.hospital_checkbox}, {R.id.police_row, R.id.police_checkbox},
                {R.id.fire_department_row, R.id.fire_department_checkbox},
                {R.id.sex_offenders_row, R.id.sex_offenders_checkbox}, {R.id.crime_row, R.id.crime_checkbox}};
        for (int[] row : rows) {
            CheckBox box = (CheckBox) main.findViewById(row[1]);
            main.findViewById(row[0]).performClick();
            assertTrue(box.isChecked());
            main.findViewById(row[0]).performClick();
            assertFalse(box.isChecked());
        }
        main.findViewById(R.id.filter_handle).performClick();
        assertFalse(filters.isOpen());
    }

    @Test
    public void sharingTextsComeFromTheFirstReport() {
        server();
        // Croutons from earlier tests are cancelled so shows cannot find an old message.
        Crouton.cancelAllCroutons();
        MainActivity main = openMapAt(LAT, LON);
        GoogleMap map = map(main);
        idleUntil(() -> map.getMarkers().size() == 4);
        shadowOf(main).clearNextStartedActivities();
        // The share buttons sit in the trending drawer, which is opened first.
        main.findViewById(R.id.trending_report_handle).performClick();

        // Both texts name the first report's type, Meetup; the SMS text also gives its address.
        main.findViewById(R.id.tw).performClick();
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("Meetup reported, view now to see if you're in a safe area. http://www.app.example/download.",
                tweet.getStringExtra(Intent.EXTRA_TEXT));
        // The share carries an image file; a non-zero length shows it was written.
        File image = new File(((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);

        main.findViewById(R.id.message).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("Meetup has been reported near 15 Park Row, New York, NY 10038; view now to see if you're in a"
                + " safe area. Get app now. http://www.app.example/download.", sms.getStringExtra("sms_body"));

        // Without the Facebook app, the button shows a Crouton and starts nothing.
        main.findViewById(R.id.fb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main.getWindow().getDecorView(), "Facebook App is not installed on device."));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The Facebook app's version list, as its PlatformProvider answers it. */
    public static class FacebookVersions extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            for (int version : new int[] {20130618, 20140701, 20141218}) {
                versions.addRow(new Object[] {version});
            }
            return versions;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void facebookShareDialogOpensWhenTheFacebookAppCanPresentIt() {
        server();
        // a debuggable app on an emulator build accepts the Facebook app without its signature
        ShadowBuild.setBrand("generic");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Registered under the Facebook app's provider authority so the SDK's version lookup
        // reaches FacebookVersions.
        Robolectric.setupContentProvider(FacebookVersions.class, "com.facebook.katana.provider.PlatformProvider");
        // Resolving the platform intent to a share activity in the Facebook package makes the app
        // look installed.
        ResolveInfo katana = new ResolveInfo();
        katana.activityInfo = new android.content.pm.ActivityInfo();
        katana.activityInfo.packageName = "com.facebook.katana";
        katana.activityInfo.name = "com.facebook.katana.ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana")
                        .addCategory(Intent.CATEGORY_DEFAULT), katana);

        MainActivity main = openMapAt(LAT, LON);
        GoogleMap map = map(main);
        idleUntil(() -> map.getMarkers().size() == 4);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.trending_report_handle).performClick();
        main.findViewById(R.id.fb).performClick();

        Intent share = shadowOf(main).getNextStartedActivity();
        // The share goes to the Facebook app's platform activity, not to the Crouton shown when
        // the app is missing.
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        // The description arrives in the METHOD_ARGS bundle and spells the type "Meet Up", unlike
        // the SMS text.
        String description = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("DESCRIPTION");
        assertTrue(description, description.startsWith("Meet Up has been reported near 15 Park Row, New York, NY 10038;"));
    }
}
