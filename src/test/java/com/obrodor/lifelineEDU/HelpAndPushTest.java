/*
 * Builds the help, support, video and push screens with Robolectric, acts on their views, and
 * checks what they start, what the API server records and which dialogs and notifications appear.
 * Background work is awaited with idleUntil before anything is read. Pushes arrive through
 * broadcast and are read back through notifications. Tests that overwrite a static of
 * LifeLineEnterpriseApp put the old value back so later tests see the normal one.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obrodor.lifelineEDU.activity.FAQActivity;
import com.obrodor.lifelineEDU.activity.HelpActivity;
import com.obrodor.lifelineEDU.activity.HowToVideosActivity;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.activity.SupportRequestActivity;
import com.obrodor.lifelineEDU.activity.TermsOfServiceActivity;
import com.obrodor.lifelineEDU.model.Video;
import com.obrodor.lifelineEDU.util.KeyLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Properties;

import stubserver.ApiServer;

/** Help, support request and how-to videos; the push receivers; the auth token on every request. */
@RunWith(AppTestRunner.class)
public class HelpAndPushTest extends TestSupport {

    /**
     * Spinner position 2 gives the topic the request carries, "Alerts" under the
     * serverWithSettings settings. It returns right after the submit click, so callers must idle
     * before reading the server or the dialogs.
     */
    private static Activity supportForm(String text) {
        Activity form = Robolectric.buildActivity(SupportRequestActivity.class).setup().get();
        ((Spinner) form.findViewById(R.id.topic_spinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.feedback_edittext)).setText(text);
        form.findViewById(R.id.submit_button).performClick();
        return form;
    }

    @Test
    public void helpRowsOpenTheirScreens() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView rows = help.findViewById(R.id.help_list);
        // Rows 0 to 3 map, in this order, to the screens their clicks must start.
        Class<?>[] screens = {SupportRequestActivity.class, FAQActivity.class, HowToVideosActivity.class,
                TermsOfServiceActivity.class};
        for (int i = 0; i < screens.length; i++) {
            rows.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start its own click caused.
            assertEquals(screens[i].getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        }
        // Position 4, one past those rows, must start nothing.
        rows.performItemClick(null, 4, 4);
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void supportRequestIsPostedAndConfirmed() throws Exception {
        ApiServer server = serverWithSettings();
        registerNewMember();
        Activity form = supportForm("The map does not load.");
        // ProgressDialog is itself an AlertDialog, so the wait skips the progress dialog shown
        // while sending and ends on the confirmation.
        idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog);
        });
        List<JSONObject> sent = server.supportRequests();
        JSONObject request = sent.get(sent.size() - 1);
        assertEquals("Alerts", request.getString("topic"));
        assertEquals("The map does not load.", request.getString("feedback"));
        // The member id is the one registerNewMember stored in preferences.
        assertEquals(prefs().getString("member_id", ""), request.getString("member_id"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(form::isFinishing);

        // without the topics setting the form still sends, under the placeholder topic
        String topics = LifeLineEnterpriseApp.SUPPORT_TOPICS;
        // Cleared before the form is built, so the form sees no topics; the old value is put back
        // at the end.
        LifeLineEnterpriseApp.SUPPORT_TOPICS = null;
        Activity bare = Robolectric.buildActivity(SupportRequestActivity.class).setup().get();
        ((EditText) bare.findViewById(R.id.feedback_edittext)).setText("No topics.");
        bare.findViewById(R.id.submit_button).performClick();
        idleUntil(() -> server.supportRequests().size() == sent.size() + 1);
        // The new request, indexed right after the earlier ones, carries the placeholder topic.
        assertEquals("Choose a Topic", server.supportRequests().get(sent.size()).getString("topic"));
        LifeLineEnterpriseApp.SUPPORT_TOPICS = topics;
    }

    @Test
    public void howToVideosListTheSettingAndOpenTheTappedLink() {
        // These settings list three videos; position 1 is "Thumb Mode", and tapping it starts a
        // VIEW intent for its link.
        serverWithSettings();
        Activity videos = Robolectric.buildActivity(HowToVideosActivity.class).setup().get();
        ListView list = videos.findViewById(R.id.video_list_view);
        assertEquals(3, list.getCount());
        assertEquals("Thumb Mode", ((Video) list.getItemAtPosition(1)).name);
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/videos/thumb-mode", open.getDataString());
    }

    private static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        // Every notification posted so far, as the NotificationManager shadow records it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Sends a push as Android delivers it: to the receivers that the manifest declares for it. */
    private static void broadcast(Intent intent) {
        // setPackage keeps the broadcast to this app's receivers; the idle lets them run before
        // the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage("com.obrodor.lifelineEDU"));
        idleUntil(() -> true);
    }

    @Test
    public void parsePushBecomesANotificationThatOpensTheMainScreen() throws Exception {
        // A Parse push carries its payload as JSON in com.parse.Data; alert and uri become the
        // notification text and MainActivity's extras.
        broadcast(new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"alert\":\"Shuttle delayed\",\"uri\":\"map\"}"));
        assertEquals(1, notifications().size());
        assertEquals(1, prefs().getInt("badge_count", 0));

        // Sending the PendingIntent records the MainActivity start on the application's shadow.
        notifications().get(0).contentIntent.send();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("map", main.getStringExtra("uri_redirect"));
        assertEquals("Shuttle delayed", main.getStringExtra("alert_message"));

        // An empty payload has no alert, so no second notification appears and the badge stays at
        // 1.
        broadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{}"));
        assertEquals(1, notifications().size());
        assertEquals(1, prefs().getInt("badge_count", 0));
    }

    @Test
    public void localyticsPushIsCountedPostedAndShown() throws Exception {
        ApiServer server = serverWithSettings();
        registerNewMember();
        String memberId = prefs().getString("member_id", "");

        // On the C2DM action, title, message and uri are plain extras, and ll holds JSON whose ca
        // value, 42, is posted to the server as push_id "42".
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Campus")
                .putExtra("message", "Library closes early").putExtra("uri", "help").putExtra("ll", "{\"ca\":42}"));
        // The badge and the redirect are stored as the push arrives, before any tap.
        assertEquals(1, prefs().getInt("badge_count", 0));
        assertEquals("help", prefs().getString("uri_redirect", ""));
        // The post is sent in the background, so the wait ends when one carrying this member's id
        // arrives.
        idleUntil(() -> server.notifications().stream().anyMatch(n -> n.optString("member_id").equals(memberId)));
        JSONObject posted = server.notifications().get(server.notifications().size() - 1);
        assertEquals("42", posted.getString("push_id"));
        assertEquals("Library closes early", posted.getString("msg"));
        assertEquals("localytics", posted.getString("service"));
        assertEquals(1, notifications().size());

        // Tapped, it opens the app, whose main screen shows the message once and follows the link.
        prefs().edit().putString("registration_progress", "Done").commit();
        notifications().get(0).contentIntent.send();
        Activity splash = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MainActivity main = (MainActivity) open(nextStarted(splash));
        String title = main.getString(R.string.app_name);
        assertEquals("Library closes early", String.valueOf(shadowOf(MainScreenTest.dialogTitled(title)).getMessage()));
        AlarmTest.ok(title);
        assertEquals(HelpActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // A second MainActivity must not show the dialog again, since the message was already
        // shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));

        // A Parse push on the same action is only handed on.
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("com.parse.Data", "{}"));
        // The badge stays at 1: this receiver did not count the Parse payload.
        assertEquals(1, prefs().getInt("badge_count", 0));
    }

    @Test
    public void requestsCarryTheKeyFileTokenAndOthersAreRefused() throws Exception {
        ApiServer server = serverWithSettings();
        // The token the app sends equals the AUTH_TOKEN entry of the Keys.properties resource
        // beside KeyLoader.
        Properties keys = new Properties();
        keys.load(KeyLoader.class.getResourceAsStream("Keys.properties"));
        String token = LifeLineEnterpriseApp.AUTH_TOKEN;
        assertEquals(keys.getProperty("AUTH_TOKEN"), token);

        int before = server.supportRequests().size();
        // A wrong token for one submission; finally puts the real one back even when the wait
        // throws.
        LifeLineEnterpriseApp.AUTH_TOKEN = "not-the-token";
        try {
            supportForm("Refused?");
            // Waits until the latest dialog, the sending progress, is dismissed.
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            LifeLineEnterpriseApp.AUTH_TOKEN = token;
        }
        // No request was recorded, and no confirmation replaced the progress dialog as the latest
        // AlertDialog.
        assertEquals(before, server.supportRequests().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
