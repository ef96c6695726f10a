/*
 * Exercises the report screens end to end. It covers opening a report from a map marker, viewing
 * its photo full size, and verifying it once before a second verify is refused. It also checks
 * that the add-report menu routes each kind to its form, that the address picker copes with
 * missing or instant-close geocoding, and that a new meetup report is posted and then appears on
 * the map. LiveMapTest's helpers open the map and find markers, while ApiServer reads back what
 * the app sent. Two Geocoder shadows, chosen per test through @Config, fix what reverse and
 * forward geocoding return.
 */
package com.obrodor.lifelineEDU;

import static com.obrodor.lifelineEDU.LiveMapTest.map;
import static com.obrodor.lifelineEDU.LiveMapTest.markerWithIcon;
import static com.obrodor.lifelineEDU.LiveMapTest.openMapAt;
import static com.obrodor.lifelineEDU.LiveMapTest.shows;
import static com.obrodor.lifelineEDU.LiveMapTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.obrodor.lifelineEDU.activity.AddReportActivity;
import com.obrodor.lifelineEDU.activity.AddReportMainActivity;
import com.obrodor.lifelineEDU.activity.AddReportMeetupActivity;
import com.obrodor.lifelineEDU.activity.ImageActivity;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.activity.PickAddressActivity;
import com.obrodor.lifelineEDU.activity.ReportDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import stubserver.ApiServer;

/** A report's details and its verification, and adding a report through the menu and its forms. */
@RunWith(AppTestRunner.class)
public class ReportsTest extends TestSupport {

    /** How often the server has had report 1 verified. */
    private static int verified(ApiServer server) {
        // Report ids are compared as strings. get() throws if report "1" is absent, and optInt
        // yields 0 when the report has no "verified" field.
        return server.reports().stream().filter(r -> r.optString("id").equals("1")).findFirst().get().optInt("verified");
    }

    @Test
    public void reportDetailsShowTheReportAndVerifyOnlyOnce() {
        ApiServer server = server();
        // The static list of verified ids survives between tests, so it is emptied here; otherwise
        // the first verify could already hit the "only once" refusal.
        MainActivity.verifiedListOfIds.clear();
        // Croutons still queued from earlier tests are dropped so the later message check sees
        // only this test's crouton.
        Crouton.cancelAllCroutons();
        MainActivity main = openMapAt(LiveMapTest.LAT, LiveMapTest.LON);
        GoogleMap map = map(main);
        // Waiting for all four seed markers ensures the one looked up by icon has already been
        // placed.
        idleUntil(() -> map.getMarkers().size() == 4);
        // Activities started while the map loaded are cleared, so the next started intent is the
        // one from the marker click.
        shadowOf(main).clearNextStartedActivities();
        map.clickMarker(markerWithIcon(map, R.drawable.ic_map_disturbance));
        Intent toDetails = shadowOf(main).getNextStartedActivity();
        // The controller is kept so the first details screen can later be driven through pause,
        // stop and destroy.
        ActivityController<ReportDetailsActivity> shown = Robolectric.buildActivity(ReportDetailsActivity.class, toDetails).setup();
        Activity details = shown.get();

        assertEquals("Disturbance", details.getTitle().toString());
        assertEquals("Mar 03 @ 09:15 PM", text(details, R.id.header_date_and_time));
        // The address arrives as two lines joined by a newline, and the second line keeps a
        // leading space.
        assertEquals("210 Church St\n New York, NY 10013", text(details, R.id.header_address));
        assertEquals("Loud argument spilling onto the sidewalk.", text(details, R.id.message_body));
        assertEquals("Reported By: Dana Reyes", text(details, R.id.reported_by));
        // the report's photo comes from the server; a tap shows it large
        ImageView photo = (ImageView) details.findViewById(R.id.header_image);
        // Waiting on a 16-pixel-wide bitmap proves the image was decoded from the server's photo
        // rather than left as a placeholder.
        idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 16);
        photo.performClick();
        Intent toImage = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), toImage.getComponent().getClassName());
        ImageView large = (ImageView) open(toImage).findViewById(R.id.image);
        idleUntil(() -> large.getDrawable() instanceof BitmapDrawable);

        // The count is read before the click, so the assertion later checks an increment of
        // exactly one, whatever the seed value was.
        int before = verified(server);
        details.findViewById(R.id.verify_button).performClick();
        // The screen finishes as soon as verify is clicked, while the server call completes
        // separately.
        assertTrue(details.isFinishing());
        // The first screen is destroyed before waiting, showing that the verify request still
        // reaches the server after its screen is gone.
        shown.pause().stop().destroy();
        idleUntil(() -> verified(server) == before + 1);

        // Reopening the same intent shows the same report, whose id the first verify added to the
        // static list.
        Activity again = open(toDetails);
        again.findViewById(R.id.verify_button).performClick();
        // Idling the main looper lets the crouton attach to the window before the text search.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(again.getWindow().getDecorView(), "Report can only be verified once."));
        assertFalse(again.isFinishing());
        // About 300 ms of wall time is allowed to pass, so a stray second request would have
        // reached the server before the count is checked.
        long settled = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(before + 1, verified(server));
    }

    @Test
    public void theMenuOpensAFormForEachKind() {
        Activity menu = Robolectric.buildActivity(AddReportActivity.class).setup().get();
        // rows and kinds are parallel arrays: index i pairs a menu row with the report_type extra
        // expected for it.
        int[] rows = {R.id.row_disturbance, R.id.row_repair, R.id.row_shady, R.id.row_meetup, R.id.row_other};
        String[] kinds = {"disturbance", "repair-needed", "shady-activity", "meetup", "other"};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            Intent form = shadowOf(menu).getNextStartedActivity();
            assertEquals(kinds[i], form.getStringExtra("report_type"));
            // Only the meetup kind has its own form; every other kind opens the shared form.
            Class<?> screen = kinds[i].equals("meetup") ? AddReportMeetupActivity.class : AddReportMainActivity.class;
            assertEquals(screen.getName(), form.getComponent().getClassName());
        }
    }

    /** The device's geocoder, which finds one place at every point (Robolectric's keeps its answers per instance). */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // A fresh Address is built on every call, so changes a caller makes to one result
            // never leak into later answers.
            Address place = new Address(Locale.US);
            place.setAddressLine(0, "500 W 120th St");
            place.setAddressLine(1, "New York, NY 10027");
            place.setLocality("New York");
            place.setAdminArea("NY");
            place.setPostalCode("10027");
            return Collections.singletonList(place);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Forward search returns the same address lines as reverse lookup, plus the fixed
            // coordinates 40.801, -73.951 that the new-report test expects.
            Address place = getFromLocation(0, 0, 1).get(0);
            place.setLatitude(40.801);
            place.setLongitude(-73.951);
            return Collections.singletonList(place);
        }
    }

    /** A geocoder with no service behind it: null, as Android's may answer. */
    @Implements(Geocoder.class)
    public static class NoServiceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Returning null instead of an empty list covers the case where callers must handle a
            // missing answer.
            return null;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return null;
        }
    }

    @Test
    @Config(shadows = NoServiceGeocoder.class)
    public void pickerWithoutAGeocoderOrClosedAtOnceKeepsItsPlace() {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), PickAddressActivity.class)
                .putExtra("lat", 40.8).putExtra("lon", -73.95);
        // The first picker is torn down right after setup, covering a picker that is closed before
        // its geocoding finishes.
        Robolectric.buildActivity(PickAddressActivity.class, pick).setup().pause().stop().destroy();
        PickAddressActivity picker = (PickAddressActivity) open(pick);
        EditText address = (EditText) picker.findViewById(R.id.address);
        // A null reverse-geocoding answer leaves this error text in the address field.
        assertEquals("Error reverse geocoding.", address.getText().toString());
        address.setText("Nowhere");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search that also gets null must leave the picker's place where it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picker.findViewById(R.id.done_button).performClick();
        // The starting latitude 40.8, passed in as a double, comes back unchanged as the string
        // "40.8".
        assertEquals("40.8", shadowOf(picker).getResultIntent().getStringExtra("lat"));
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void aNewReportIsPostedAndShowsOnTheMap() {
        ApiServer server = server();
        // far from the seed reports, so the map there shows only the new one
        double lat = 40.80, lon = -73.95;
        Activity menu = Robolectric.buildActivity(AddReportActivity.class).setup().get();
        menu.findViewById(R.id.row_meetup).performClick();
        Activity form = open(shadowOf(menu).getNextStartedActivity());
        assertEquals("Add a Meetup", form.getTitle().toString());

        // without a place or a message the form is not sent
        form.findViewById(R.id.submit_report_button).performClick();
        // The location error appears on the first submit; the message error shows only after a
        // place is set, so location is checked first.
        assertEquals("Please Choose Location", ((TextView) form.findViewById(R.id.report_location)).getError().toString());

        // with no location fix yet the picker opens all the same, and its address search finds the place
        form.findViewById(R.id.report_location).performClick();
        // The picker is opened for a result, so its intent is taken from the for-result record.
        Intent toPicker = shadowOf(form).getNextStartedActivityForResult().intent;
        PickAddressActivity picker = (PickAddressActivity) open(toPicker);
        EditText address = (EditText) picker.findViewById(R.id.address);
        // The initial address joins the two address lines with ", ", taken from the reverse lookup
        // at the current point.
        assertEquals("500 W 120th St, New York, NY 10027", address.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        address.setText("500 W 120th St");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        picker.findViewById(R.id.done_button).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results between activities by itself, so the picker's
        // result intent is handed to the form here.
        shadowOf(form).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The chosen place is shown as "lat, lon", using the coordinates from the forward search.
        assertEquals("40.801, -73.951", text(form, R.id.report_location));

        form.findViewById(R.id.submit_report_button).performClick();
        assertEquals("Please Enter Message", ((EditText) form.findViewById(R.id.report_message)).getError().toString());
        ((EditText) form.findViewById(R.id.report_message)).setText("Study group, 7 pm by the gates.");
        ((CheckBox) form.findViewById(R.id.report_anonymous)).setChecked(true);
        // The size is taken before submitting, so the new report is found at index count.
        int count = server.reports().size();
        form.findViewById(R.id.submit_report_button).performClick();
        idleUntil(form::isFinishing);
        // Posting the report also finishes the menu that opened the form.
        assertTrue(menu.isFinishing());

        List<JSONObject> reports = server.reports();
        assertEquals(count + 1, reports.size());
        // The server appends new reports, so the added one sits at the old size's index.
        JSONObject added = reports.get(count);
        assertEquals("meetup", added.optString("type"));
        assertEquals("40.801", added.optString("lat"));
        assertEquals("-73.951", added.optString("lon"));
        // Only the first address line is sent as the address.
        assertEquals("500 W 120th St", added.optString("address"));
        // The anonymous checkbox is sent as the string "1".
        assertEquals("1", added.optString("anonymous"));

        // the map around the place shows it; its details name no reporter
        MainActivity main = openMapAt(lat, lon);
        GoogleMap map = map(main);
        // Exactly one marker proves that none of the seed reports lie near this point.
        idleUntil(() -> map.getMarkers().size() == 1);
        shadowOf(main).clearNextStartedActivities();
        map.clickMarker(map.getMarkers().get(0));
        Activity details = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Study group, 7 pm by the gates.", text(details, R.id.message_body));
        // Because the report was posted anonymously, the details show "Anonymous" instead of a
        // reporter's name.
        assertEquals("Reported By: Anonymous", text(details, R.id.reported_by));
    }
}
