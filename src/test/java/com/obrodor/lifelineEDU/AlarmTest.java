/*
 * Robolectric tests of the safety tab's entry checks, thumb mode, the timer and the disarm
 * countdown. Helpers set the sticky battery broadcast, grant fine location with a last known GPS
 * fix, find the server alert matching a field, and press OK on a dialog found by title. Each flow
 * is then driven by touches, clicks or typed PINs. It is checked through started intents,
 * preferences and the statuses list the server keeps for each alert. Most tests run several
 * scenarios in sequence, calling MainScreenTest.member() for a member id before each, so the order
 * inside a test matters.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.obrodor.lifelineEDU.activity.CodesActivity;
import com.obrodor.lifelineEDU.activity.DisarmActivity;
import com.obrodor.lifelineEDU.activity.LifeLineActivity;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.activity.ProfileActivity;
import com.obrodor.lifelineEDU.activity.RenewalActivity;
import com.obrodor.lifelineEDU.activity.SetTimerActivity;
import com.obrodor.lifelineEDU.activity.ThumbModeActivity;
import com.obrodor.lifelineEDU.fragment.SafetyModeFragment;
import com.obrodor.lifelineEDU.util.StrobeRunner;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Safety mode checks, thumb mode, timer mode and the disarm screen, against the server stand-in. */
@RunWith(AppTestRunner.class)
public class AlarmTest extends TestSupport {

    /**
     * The broadcast gives the level out of a scale of 100, so the value acts as a percentage:
     * battery(10) means 10 of 100.
     */
    static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Wall-clock time and elapsed-realtime nanos are both set to now, so code that checks how old
     * a fix is treats it as current.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Grants fine location and seeds the last known GPS fix. The returned manager is later used to
     * push new fixes with simulateLocation.
     */
    private static LocationManager locate(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
        return lm;
    }

    /** The server's latest alert whose key has this value, or an empty object. */
    static JSONObject alert(String key, String value) {
        // Every alert is scanned and the last match is kept, so a later alert with the same value
        // wins. With no match, the empty object makes optString return an empty string and
        // optJSONArray return null.
        JSONObject found = new JSONObject();
        for (JSONObject a : server().alerts()) {
            if (a.optString(key).equals(value)) {
                found = a;
            }
        }
        return found;
    }

    /**
     * The quotes make a status match only a whole array element: "armed" does not match inside
     * "disarmed". A missing array becomes the text null and never matches.
     */
    static boolean sent(String key, String value, String status) {
        return String.valueOf(alert(key, value).optJSONArray("statuses")).contains("\"" + status + "\"");
    }

    /**
     * Presses the positive button of the dialog with this title. It then idles the main looper, so
     * the click's handlers finish before the next assertion.
     */
    static void ok(String title) {
        MainScreenTest.dialogTitled(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Switching to tab 1 and waiting for the SafetyModeFragment puts the test at the point where
     * the entry dialogs are expected.
     */
    private static MainActivity safetyTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.switchTab(1);
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SafetyModeFragment);
        return main;
    }

    /**
     * Sends one event at (10,10) on the content root, with zero times and meta state. A DOWN
     * followed by an UP is one press and release.
     */
    private static void touch(ThumbModeActivity thumb, int action) {
        thumb.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void missingPinProfileOrLifeLinesLeadToTheirScreens() throws Exception {
        MainScreenTest.member();
        // Each of the three cases starts from a new member and breaks one requirement: no PIN,
        // weight stored as the text null, or has_lifeline false. Each must show its dialog and,
        // after OK, open the screen that fixes it, with the matching extra.
        prefs().edit().remove("disarm_code").commit();
        MainActivity main = safetyTab();
        ok("Disarm PIN Invalid");
        assertEquals(CodesActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // After the PIN dialog the selected tab must be back at 0.
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());

        MainScreenTest.member();
        prefs().edit().putString("weight", "null").commit();
        main = safetyTab();
        ok("Profile Incomplete");
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("edit", false));

        MainScreenTest.member();
        prefs().edit().putBoolean("has_lifeline", false).commit();
        main = safetyTab();
        ok("LifeLines Incomplete");
        Intent lifelines = nextStarted(main);
        assertEquals(LifeLineActivity.class.getName(), lifelines.getComponent().getClassName());
        assertTrue(lifelines.getBooleanExtra("from_accounts", false));
    }

    @Test
    public void modeButtonsRefuseWithoutLocationOfflineOrExpired() throws Exception {
        MainScreenTest.member();
        battery(80);
        // Before locate grants a fix, neither mode may start. The timer shows the location
        // crouton, and a thumb press and release starts nothing and leaves the screen open.
        SetTimerActivity timer = Robolectric.buildActivity(SetTimerActivity.class).setup().get();
        ((EditText) timer.findViewById(R.id.timer_minutes_text)).setText("5");
        Crouton.cancelAllCroutons();
        timer.findViewById(R.id.start_timer_button).performClick();
        idleUntil(() -> LiveMapTest.shows(timer.getWindow().getDecorView(), "Your location is needed. Please turn on location services."));
        assertNull(shadowOf(timer).getNextStartedActivity());
        ThumbModeActivity thumb = Robolectric.buildActivity(ThumbModeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        touch(thumb, MotionEvent.ACTION_DOWN);
        touch(thumb, MotionEvent.ACTION_UP);
        assertNull(shadowOf(thumb).getNextStartedActivity());
        assertFalse(thumb.isFinishing());

        // On the safety tab, the thumb button shows the Location Services Disabled dialog instead.
        MainActivity main = safetyTab();
        main.findViewById(R.id.btn_thumb_mode).performClick();
        MainScreenTest.dialogTitled("Location Services Disabled");

        // With a fix in place, clearing the active network must make the timer button show No
        // Internet Connection.
        locate(40.7, -74.0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_timer_mode).performClick();
        ok("No Internet Connection");

        // Back online, an expiration one day in the past must send the member to RenewalActivity
        // after OK, and nothing else may be started.
        shadowOf(cm).setActiveNetworkInfo(online);
        prefs().edit().putString("expiration_date",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L))).commit();
        main.findViewById(R.id.btn_thumb_mode).performClick();
        ok("Your subscription has expired.");
        assertEquals(RenewalActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void thumbModeArmsFollowsTheMemberAndTriggersOnRelease() throws Exception {
        String id = MainScreenTest.member();
        battery(80);
        LocationManager lm = locate(40.7, -74.0);
        ThumbModeActivity thumb = Robolectric.buildActivity(ThumbModeActivity.class).setup().get();
        // Opening thumb mode creates a passive alert for the member. Its alert_id is then used to
        // follow that alert through arming and triggering.
        idleUntil(() -> sent("member_id", id, "passive"));
        String alertId = alert("member_id", id).optString("alert_id");

        touch(thumb, MotionEvent.ACTION_DOWN);
        idleUntil(() -> sent("alert_id", alertId, "armed"));
        // A fix 0.0004° north, given right after arming, must leave previous_lat at 40.7. After 16
        // more simulated seconds, a fix at 40.71 must reach the server alert and previous_lat.
        shadowOf(lm).simulateLocation(fix(40.7004, -74.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.7f, prefs().getFloat("previous_lat", 0), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        shadowOf(lm).simulateLocation(fix(40.71, -74.0));
        idleUntil(() -> alert("alert_id", alertId).optString("lat").equals("40.71"));
        assertEquals(40.71f, prefs().getFloat("previous_lat", 0), 0);

        // Release must start DisarmActivity with the alert id and the latest latitude, finish
        // thumb mode, and mark the alert triggered.
        touch(thumb, MotionEvent.ACTION_UP);
        Intent disarm = nextStarted(thumb);
        assertEquals(DisarmActivity.class.getName(), disarm.getComponent().getClassName());
        assertEquals(alertId, disarm.getStringExtra("alert_id"));
        assertEquals(40.71, disarm.getDoubleExtra("lat", 0), 1e-9);
        assertTrue(thumb.isFinishing());
        idleUntil(() -> sent("alert_id", alertId, "triggered"));
    }

    @Test
    public void leavingThumbModeCancelsAndLowBatteryOrOfflineEndIt() throws Exception {
        String id = MainScreenTest.member();
        battery(80);
        locate(40.7, -74.0);
        ThumbModeActivity thumb = Robolectric.buildActivity(ThumbModeActivity.class).setup().get();
        idleUntil(() -> sent("member_id", id, "passive"));
        // Leaving by the home item and leaving by back must both cancel the passive alert. The
        // second member's alert must carry organization_id 2, taken from the preferences.
        shadowOf(thumb).clickMenuItem(android.R.id.home);
        idleUntil(() -> sent("member_id", id, "cancelled"));
        assertTrue(thumb.isFinishing());

        String other = MainScreenTest.member();
        prefs().edit().putString("organization_id", "2").commit();
        thumb = Robolectric.buildActivity(ThumbModeActivity.class).setup().get();
        idleUntil(() -> sent("member_id", other, "passive"));
        thumb.onBackPressed();
        idleUntil(() -> sent("member_id", other, "cancelled"));
        assertEquals("2", alert("member_id", other).optString("organization_id"));
        assertTrue(thumb.isFinishing());

        // At battery 10 the screen opens with Low Battery and closes after OK.
        battery(10);
        thumb = Robolectric.buildActivity(ThumbModeActivity.class).setup().get();
        ok("Low Battery");
        assertTrue(thumb.isFinishing());

        battery(80);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the press itself raises No Internet Connection, and OK closes
        // thumb mode.
        shadowOf(cm).setActiveNetworkInfo(null);
        thumb = Robolectric.buildActivity(ThumbModeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        touch(thumb, MotionEvent.ACTION_DOWN);
        ok("No Internet Connection");
        assertTrue(thumb.isFinishing());

        // A call that rings while the thumb is held cancels the alert.
        shadowOf(cm).setActiveNetworkInfo(online);
        String caller = MainScreenTest.member();
        thumb = Robolectric.buildActivity(ThumbModeActivity.class).setup().get();
        idleUntil(() -> sent("member_id", caller, "passive"));
        touch(thumb, MotionEvent.ACTION_DOWN);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleUntil(() -> sent("member_id", caller, "cancelled"));
        assertTrue(thumb.isFinishing());
    }

    @Test
    public void timerChecksMinutesArmsAndDisarmsOnceTheServerAnswers() throws Exception {
        MainScreenTest.member();
        battery(80);
        locate(40.7, -74.0);
        SetTimerActivity timer = Robolectric.buildActivity(SetTimerActivity.class).setup().get();
        EditText minutes = (EditText) timer.findViewById(R.id.timer_minutes_text);
        // Both "0" and the non-numeric "5a" must be refused, with nothing started.
        for (String bad : new String[] {"0", "5a"}) {
            minutes.setText(bad);
            timer.findViewById(R.id.start_timer_button).performClick();
            assertNull(shadowOf(timer).getNextStartedActivity());
        }
        // Five minutes must start DisarmActivity with timer=5 and an alert id, arm that alert with
        // minutes 5 on the server, and finish the timer screen.
        minutes.setText("5");
        timer.findViewById(R.id.start_timer_button).performClick();
        Intent next = nextStarted(timer);
        assertEquals(DisarmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("timer", 0));
        String alertId = next.getStringExtra("alert_id");
        idleUntil(() -> sent("alert_id", alertId, "armed"));
        assertEquals(5, alert("alert_id", alertId).optInt("minutes"));
        assertTrue(timer.isFinishing());

        DisarmActivity disarm = (DisarmActivity) open(next);
        // The countdown shows the minutes as 05:00. The typed 1234 is expected to match the
        // member's PIN: a ProgressDialog appears first, then Disarmed, and the alert ends
        // cancelled with type timer.
        assertEquals("05:00", ((TextView) disarm.findViewById(R.id.countdown_text)).getText().toString());
        ((EditText) disarm.findViewById(R.id.disarm_edittext)).setText("1234");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        ok("Disarmed");
        assertTrue(disarm.isFinishing());
        idleUntil(() -> sent("alert_id", alertId, "cancelled"));
        assertEquals("timer", alert("alert_id", alertId).optString("type"));

        // A timer refused for low battery is cancelled on the server, so no start resumes it.
        battery(10);
        timer = Robolectric.buildActivity(SetTimerActivity.class).setup().get();
        ((EditText) timer.findViewById(R.id.timer_minutes_text)).setText("5");
        timer.findViewById(R.id.start_timer_button).performClick();
        Intent refused = nextStarted(timer);
        String refusedId = refused.getStringExtra("alert_id");
        // The refused timer's alert is armed first. Low Battery then appears when DisarmActivity
        // opens. This time the alert's status field, not its statuses list, must read cancelled,
        // and a restart must open MainActivity.
        idleUntil(() -> sent("alert_id", refusedId, "armed"));
        disarm = (DisarmActivity) open(refused);
        ok("Low Battery");
        assertTrue(disarm.isFinishing());
        idleUntil(() -> "cancelled".equals(alert("alert_id", refusedId).optString("status")));
        assertEquals(MainActivity.class.getName(), restartOpens());
    }

    @Test
    public void pinDisarmsSecretCodeSilencesAndAWrongCodeClears() throws Exception {
        String id = MainScreenTest.member();
        prefs().edit().putString("secret_alarm_code", "9999").commit();
        battery(80);
        // Without a timer extra the countdown starts at 20.
        Intent thumbAlert = new Intent(RuntimeEnvironment.getApplication(), DisarmActivity.class).putExtra("alert_id", "pin-" + id)
                .putExtra("lat", 40.7).putExtra("lon", -74.0);
        DisarmActivity disarm = (DisarmActivity) open(thumbAlert);
        assertEquals("20", ((TextView) disarm.findViewById(R.id.countdown_text)).getText().toString());
        EditText pin = (EditText) disarm.findViewById(R.id.disarm_edittext);
        pin.setText("1111");
        // A wrong four-digit code is cleared from the field at once.
        assertEquals("", pin.getText().toString());
        // The right PIN must cancel the alert with type thumb. The secret code 9999 must close the
        // screen at once and record the status silent.
        pin.setText("1234");
        ok("Disarmed");
        assertTrue(disarm.isFinishing());
        idleUntil(() -> sent("alert_id", "pin-" + id, "cancelled"));
        assertEquals("thumb", alert("alert_id", "pin-" + id).optString("type"));

        disarm = (DisarmActivity) open(thumbAlert.putExtra("alert_id", "silent-" + id));
        ((EditText) disarm.findViewById(R.id.disarm_edittext)).setText("9999");
        assertTrue(disarm.isFinishing());
        idleUntil(() -> sent("alert_id", "silent-" + id, "silent"));

        // Offline, a typed digit asks for a connection once; OK clears the field without asking again.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        disarm = (DisarmActivity) open(thumbAlert.putExtra("alert_id", "offline-" + id));
        pin = (EditText) disarm.findViewById(R.id.disarm_edittext);
        pin.setText("1");
        ok("No Internet Connection");
        assertEquals("", pin.getText().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void timeOutSoundsSirenVoiceAndStrobeAndALateDisarmSaysSo() throws Exception {
        String id = MainScreenTest.member();
        battery(80);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created reports a 60 s length and is recorded, so the test can take
        // the newest player after each stage.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DisarmActivity disarm = (DisarmActivity) open(new Intent(RuntimeEnvironment.getApplication(), DisarmActivity.class)
                .putExtra("alert_id", "late-" + id).putExtra("lat", 40.7).putExtra("lon", -74.0));
        TextView countdown = (TextView) disarm.findViewById(R.id.countdown_text);

        // At 9 s the siren must be playing and the strobe running. At 9 + 14 = 23 s the countdown
        // must read 0, with the voice clip as the newest player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        ShadowMediaPlayer siren = players.get(players.size() - 1);
        assertEquals(R.raw.siren, siren.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, siren.getState());
        idleUntil(() -> StrobeRunner.getInstance().isRunning);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("0", countdown.getText().toString());
        ShadowMediaPlayer voice = players.get(players.size() - 1);
        assertEquals(R.raw.emma, voice.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, voice.getState());

        ((EditText) disarm.findViewById(R.id.disarm_edittext)).setText("1234");
        // A correct PIN after time runs out shows Time has elapsed. and closes the screen. The
        // strobe must stop and the alert must end cancelled.
        ok("Time has elapsed.");
        assertTrue(disarm.isFinishing());
        idleUntil(() -> !StrobeRunner.getInstance().isRunning && sent("alert_id", "late-" + id, "cancelled"));

        // Low Battery's OK closes a thumb alarm and ends its countdown: nothing sounds later.
        battery(3);
        // Clearing the list means only players created from here on count. 25 s after OK, past the
        // 20 s countdown, none may have been created and the strobe must be off.
        players.clear();
        disarm = (DisarmActivity) open(new Intent(RuntimeEnvironment.getApplication(), DisarmActivity.class)
                .putExtra("alert_id", "low-" + id).putExtra("lat", 40.7).putExtra("lon", -74.0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ok("Low Battery");
        assertTrue(disarm.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(players.isEmpty());
        assertFalse(StrobeRunner.getInstance().isRunning);
    }
}
