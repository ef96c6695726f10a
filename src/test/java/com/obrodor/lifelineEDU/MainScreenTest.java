/*
 * Drives the app's start, main screen and alerts tab under Robolectric, with requests going to the
 * ApiServer that server() returns. Every test first calls member(), which creates a member over
 * HTTP and writes the preferences of a finished registration, so no screen opens before they
 * exist. Each test then starts a screen, takes the intent it fired with nextStarted, and compares
 * its target through screen(). AlarmTest and LiveMapTest helpers send and check alert messages and
 * open the map. The tests share preferences, the server's records and static LifeLineEnterpriseApp
 * fields, and some change API_URL along the way.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.GoogleMap;
import com.android.internal.view.menu.MenuBuilder;
import com.obrodor.lifelineEDU.activity.AccountActivity;
import com.obrodor.lifelineEDU.activity.AddReportActivity;
import com.obrodor.lifelineEDU.activity.DisarmActivity;
import com.obrodor.lifelineEDU.activity.HelpActivity;
import com.obrodor.lifelineEDU.activity.LifeLineActivity;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.activity.NotificationsActivity;
import com.obrodor.lifelineEDU.activity.ProfileActivity;
import com.obrodor.lifelineEDU.activity.RenewalActivity;
import com.obrodor.lifelineEDU.activity.SplashActivity;
import com.obrodor.lifelineEDU.activity.ThumbTestActivity;
import com.obrodor.lifelineEDU.activity.WearableActivity;
import com.obrodor.lifelineEDU.fragment.AlertsFragment;
import com.obrodor.lifelineEDU.fragment.SafetyModeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubserver.ApiServer;

/** Start, main screen (tabs, menu, badge, push links) and the alerts tab. */
@RunWith(AppTestRunner.class)
public class MainScreenTest extends TestSupport {

    /** A new member on the server who finished registering here: PIN, profile and LifeLines set. */
    static String member() throws Exception {
        // Posts straight to the server's base URL with the app's auth header; the request only
        // goes out when the response stream is read below.
        HttpURLConnection post = (HttpURLConnection) new URL(server().baseUrl() + "member").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
        // Builds "555" plus seven zero-padded digits from the clock in microseconds, so repeated
        // calls get different phones: 123456789012 µs % 10000000 = 6789012 gives "5556789012".
        String phone = String.format("555%07d", System.nanoTime() / 1000 % 10000000);
        post.getOutputStream().write(new JSONObject().put("name", "Sam Lee").put("phone", phone)
                .put("organization_id", "1").toString().getBytes(StandardCharsets.UTF_8));
        // The server's reply carries the new member's id, which every later step uses as
        // member_id.
        String id = new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        // commit() writes synchronously, so the values are stored before any screen reads them;
        // the set mirrors what a completed sign-up leaves, with 1234 as the disarm PIN that later
        // tests type.
        prefs().edit().putString("registration_progress", "Done").putString("member_id", id)
                .putString("disarm_code", "1234").putString("gender", "F").putString("weight", "120")
                .putString("hair_color", "Brown").putString("eye_color", "Blue").putString("ethnicity", "Other")
                .putString("birthday", "1990-01-01").putBoolean("has_lifeline", true)
                .putBoolean("map_opened_first_time", true).commit();
        return id;
    }

    private static String screen(Intent intent) {
        // Explicit intents are named by their target class; implicit ones such as a chooser have
        // no component, so their action is returned instead.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** The showing dialog with this title, once it shows. */
    static AlertDialog dialogTitled(String title) {
        // A one-element array lets the lambda hand the found dialog back, since it cannot assign a
        // local; idleUntil keeps running the main looper until the check holds.
        AlertDialog[] d = new AlertDialog[1];
        idleUntil(() -> {
            // Scans every dialog shown so far and keeps the last showing one whose title matches;
            // String.valueOf turns a null title into "null", so it is never dereferenced.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && shown.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                    d[0] = (AlertDialog) shown;
                }
            }
            return d[0] != null;
        });
        return d[0];
    }

    @Test
    public void splashOpensMainOrResumesARunningTimer() throws Exception {
        String id = member();
        // With no armed timer on the server, the splash goes straight to the main screen.
        assertEquals(MainActivity.class.getName(), screen(nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())));

        // An armed five-minute timer for this member, sent as the app itself would send it and
        // awaited until the server has it.
        JSONObject armed = new JSONObject().put("type", "timer").put("alert_id", "resume-" + id).put("member_id", id)
                .put("status", "armed").put("lat", 40.5).put("lon", -74.25).put("minutes", 5);
        LifeLineEnterpriseApp.get().new SendMessageTask().execute(armed);
        idleUntil(() -> AlarmTest.sent("alert_id", "resume-" + id, "armed"));
        // A second splash now finds the armed alert and resumes the disarm screen instead of
        // opening the main one.
        Intent resume = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(DisarmActivity.class.getName(), screen(resume));
        assertEquals("resume-" + id, resume.getStringExtra("alert_id"));
        assertTrue(resume.getBooleanExtra("restart_timer", false));
        // Remaining seconds start from 5 × 60 = 300 minus the time already gone, so any value from
        // 281 to 300 passes, allowing up to about 19 seconds of delay.
        int seconds = resume.getIntExtra("timer", 0);
        assertTrue(seconds > 280 && seconds <= 300);

        AlarmTest.battery(80);
        DisarmActivity disarm = (DisarmActivity) open(resume);
        // A few seconds have passed since arming, so the countdown already reads below five
        // minutes, "04:…".
        assertTrue(((TextView) disarm.findViewById(R.id.countdown_text)).getText().toString().startsWith("04:"));
        ((EditText) disarm.findViewById(R.id.disarm_edittext)).setText("1234");
        // The PIN from member() brings up the dialog titled Disarmed; confirming it returns to the
        // main screen and closes this one.
        AlarmTest.ok("Disarmed");
        assertEquals(MainActivity.class.getName(), screen(nextStarted(disarm)));
        assertTrue(disarm.isFinishing());
        // The cancel goes out under the same alert id and keeps the position the timer was armed
        // with.
        idleUntil(() -> AlarmTest.sent("alert_id", "resume-" + id, "cancelled"));
        assertEquals(40.5, AlarmTest.alert("alert_id", "resume-" + id).getDouble("lat"), 1e-9);
    }

    @Test
    public void deepLinkOpensMainWhichFollowsIt() throws Exception {
        member();
        // The third path segment of the link, "purchase", is handed to the main screen as the
        // deeplink extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lifeline://app/open/purchase"));
        Intent main = nextStarted(Robolectric.buildActivity(SplashActivity.class, link).setup().get());
        assertEquals(MainActivity.class.getName(), screen(main));
        assertEquals("purchase", main.getStringExtra("deeplink"));
        // Opening the main screen with that extra makes it follow the link on to the renewal
        // screen.
        assertEquals(RenewalActivity.class.getName(), screen(nextStarted(open(main))));
        // "contact" opens the member's contact info, not the sign-up form.
        Intent contact = nextStarted(open(main.putExtra("deeplink", "contact")));
        assertEquals("Contact Info", open(contact).getTitle().toString());

        // a link with one segment opens the app as if it had none, and so does a failed timer check
        Intent shortLink = new Intent(Intent.ACTION_VIEW, Uri.parse("lifeline://app/open"));
        // With no third segment there is no deeplink, so the main screen opens as on a plain
        // start.
        assertEquals(MainActivity.class.getName(), screen(nextStarted(Robolectric.buildActivity(SplashActivity.class, shortLink).setup().get())));
        // Port 1 on the local host refuses connections, so the timer check fails and the splash
        // still falls back to the main screen.
        LifeLineEnterpriseApp.API_URL = "http://127.0.0.1:1/v2/";
        assertEquals(MainActivity.class.getName(), screen(nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())));
    }

    @Test
    public void tabsAndMenuOpenTheirScreens() throws Exception {
        member();
        MainActivity main = LiveMapTest.openMapAt(LiveMapTest.LAT, LiveMapTest.LON);
        ActionBar bar = main.getSupportActionBar();
        // Three tabs; the third is the alerts tab that the push tests check.
        assertEquals(3, bar.getTabCount());
        assertEquals("Live Map", bar.getTabAt(0).getText());
        // Safety Mode tapped before the map came (it looks after 0.5 s), then time runs on.
        MainActivity.switchTab(1);
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SafetyModeFragment);
        assertEquals(1, bar.getSelectedNavigationIndex());
        // Lets the looper run three more seconds so the delayed look at the map (0.5 s) has fired
        // before switching back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        MainActivity.switchTab(0);
        GoogleMap map = LiveMapTest.map(main);
        // The map is only used once its markers have arrived, four here.
        idleUntil(() -> map.getMarkers().size() == 4);
        // A MenuBuilder serves as a real Menu, filled by onCreatePanelMenu with items whose ids
        // run from 100 to 106.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Indexed by item id minus 100; the null entry at id 102 marks the item that fires a
        // chooser intent rather than a screen.
        Class<?>[] screens = {ThumbTestActivity.class, NotificationsActivity.class, null, AddReportActivity.class,
                HelpActivity.class, AccountActivity.class, WearableActivity.class};
        Intent[] started = new Intent[7];
        for (int id = 100; id <= 106; id++) {
            main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
            // Each started intent is kept so the thumb test from item 100 can be opened
            // afterwards.
            Intent next = started[id - 100] = shadowOf(main).getNextStartedActivity();
            Class<?> expected = screens[id - 100];
            assertEquals(expected == null ? Intent.ACTION_CHOOSER : expected.getName(), screen(next));
        }

        // The thumb test from the menu leaves a finished member finished.
        View content = open(started[0]).findViewById(android.R.id.content);
        // A press at one point, lifted 500 ms later, completes the thumb test.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 5, 5, 0));
        // Because registration_progress stays Done, a restart still lands on the main screen.
        assertEquals(MainActivity.class.getName(), restartOpens());
    }

    @Test
    public void parsePushShowsItsMessageAndFollowsItsLink() throws Exception {
        member();
        Application app = RuntimeEnvironment.getApplication();
        // A Parse-style push, limited to the app's own package, whose JSON carries the text to
        // show and the link to follow.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Please update your LifeLines\",\"uri\":\"lifelines\"}"));
        // Receiving the push raises the stored badge count to 1.
        idleUntil(() -> prefs().getInt("badge_count", 0) == 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent wrapped by the posted notification's PendingIntent is what a tap would open.
        Intent tapped = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();

        MainActivity main = (MainActivity) open(tapped);
        // The alerts tab shows the badge count in parentheses.
        assertEquals("Alerts (1)", main.getSupportActionBar().getTabAt(2).getText());
        AlertDialog dialog = dialogTitled(main.getString(R.string.app_name));
        assertEquals("Please update your LifeLines", String.valueOf(shadowOf(dialog).getMessage()));
        // Confirming the push dialog follows its "lifelines" link to the LifeLines list.
        AlarmTest.ok(main.getString(R.string.app_name));
        assertEquals(LifeLineActivity.class.getName(), screen(nextStarted(main)));
    }

    @Test
    public void alertsTabListsPushedNotificationsAndClearsTheBadge() throws Exception {
        ApiServer server = server();
        member();
        Application app = RuntimeEnvironment.getApplication();
        // A GCM-style push with title, message and link as extras; the wait ends once the server
        // has recorded it, proving the receiver forwarded it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("title", "Profile check")
                .putExtra("message", "Add your photo to your profile").putExtra("uri", "profile"));
        idleUntil(() -> server.notifications().toString().contains("Profile check"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = main.getSupportActionBar();
        // The badge shows on the tab before the tab is opened.
        assertEquals("Alerts (1)", bar.getTabAt(2).getText());
        bar.getTabAt(2).select();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AlertsFragment);
        // Opening the alerts tab drops the count from the title and stores 0; the -1 default makes
        // a missing key fail the check.
        assertEquals("Alerts", bar.getTabAt(2).getText());
        assertEquals(0, prefs().getInt("badge_count", -1));

        ListView list = (ListView) main.findViewById(R.id.alerts_list);
        // The list fills asynchronously from the server, so the adapter is awaited before reading
        // rows.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Lays the adapter's rows out as children so getChildAt can return them.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Profile check", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Rows show the day in "MMM dd" form; the notification was made during this test, so
        // today's date is expected.
        assertEquals(new SimpleDateFormat("MMM dd").format(new Date()), ((TextView) row.findViewById(R.id.date)).getText().toString());
        // Tapping the row reopens the push as a dialog; confirming it follows the "profile" link
        // to the profile screen.
        list.performItemClick(row, 0, 0);
        AlertDialog dialog = dialogTitled("Profile check");
        assertEquals("Add your photo to your profile", String.valueOf(shadowOf(dialog).getMessage()));
        AlarmTest.ok("Profile check");
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), screen(profile));
        open(profile);
        // Visiting the profile from an alert does not change registration_progress, so a restart
        // still opens the main screen.
        assertEquals(MainActivity.class.getName(), restartOpens());
    }
}
