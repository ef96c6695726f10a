/*
 * Robolectric tests that build each account screen, drive its views by id, and then check started
 * intents, SharedPreferences values and the records held by the ApiServer from serverWithSettings.
 * Tests that need a member call registerNewMember first. They then look up the member's server
 * record by the member_id preference. The small helpers click, read and type by view id, while
 * channelsAre and openWearable wrap checks that several tests repeat.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrodor.lifelineEDU.activity.AccountActivity;
import com.obrodor.lifelineEDU.activity.CodesActivity;
import com.obrodor.lifelineEDU.activity.LifeLineActivity;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.activity.NotificationsActivity;
import com.obrodor.lifelineEDU.activity.ProfileActivity;
import com.obrodor.lifelineEDU.activity.ReRegisterActivity;
import com.obrodor.lifelineEDU.activity.RegisterActivity;
import com.obrodor.lifelineEDU.activity.RenewalActivity;
import com.obrodor.lifelineEDU.activity.WearableActivity;
import com.parse.ParseInstallation;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import stubserver.ApiServer;

/** The account rows, contact info, disarm PIN, renewal, notification settings and wearable screens. */
@RunWith(AppTestRunner.class)
public class AccountTest extends TestSupport {

    /**
     * Views are fetched and cast without checks, so a wrong id or view type fails the test with an
     * exception instead of a false assertion.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void accountRowsOpenTheirScreens() {
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ListView rows = account.findViewById(R.id.account_list);
        Class<?>[] screens = {RegisterActivity.class, ProfileActivity.class, LifeLineActivity.class,
                CodesActivity.class, RenewalActivity.class};
        // Rows 0–4 map in order onto the screens array. Only rows 0 and 1 carry edit=true, and
        // only row 2 carries from_accounts=true. For example, row 1 must open ProfileActivity in
        // edit mode, and row 3 opens CodesActivity with neither flag.
        for (int i = 0; i < screens.length; i++) {
            rows.performItemClick(null, i, i);
            Intent next = shadowOf(account).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(i < 2, next.getBooleanExtra("edit", false));
            assertEquals(i == 2, next.getBooleanExtra("from_accounts", false));
        }
        // Row 5 is the plain version label; clicking it must start nothing.
        assertEquals("Version 1.0", rows.getItemAtPosition(5));
        rows.performItemClick(null, 5, 5);
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void contactInfoIsFilledSavedAndClosed() throws Exception {
        ApiServer server = serverWithSettings();
        String phone = registerNewMember();
        String photo = RegisterActivity.encodeTobase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The stored progress and encoded photo are set before the screen opens. The photo string
        // must come back unchanged after the save.
        prefs().edit().putString("registration_progress", "Done").putString("base64", photo).commit();
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((ListView) account.findViewById(R.id.account_list)).performItemClick(null, 0, 0);
        Activity contact = open(shadowOf(account).getNextStartedActivity());
        // Fields come prefilled from the registered member, and the Save Changes label confirms
        // the edit flag from the row click was honoured.
        assertEquals("Ana Cruz", text(contact, R.id.full_name_edit_text));
        assertEquals(phone, text(contact, R.id.phone_number_edittext));
        assertEquals("Save Changes", text(contact, R.id.register_button));

        type(contact, R.id.full_name_edit_text, "Ana Cruz Lee");
        type(contact, R.id.city, "Harbor City");
        ((Spinner) contact.findViewById(R.id.state_spinner)).setSelection(5);
        click(contact, R.id.register_button);
        // Results are checked only after the activity finishes. Both the server record and the
        // local name preference must then hold the new values, and a restart must open
        // MainActivity.
        idleUntil(contact::isFinishing);

        JSONObject member = server.member(prefs().getString("member_id", ""));
        assertEquals("Ana Cruz Lee", member.getString("name"));
        assertEquals("Harbor City", member.getString("city"));
        assertEquals("CA", member.getString("state"));
        assertEquals("Ana Cruz Lee", prefs().getString("name", ""));
        assertEquals(photo, prefs().getString("base64", ""));
        assertEquals(MainActivity.class.getName(), restartOpens());
    }

    @Test
    public void newPinStoresBothCodesOnDeviceAndServer() throws Exception {
        ApiServer server = serverWithSettings();
        registerNewMember();
        prefs().edit().putString("disarm_code", "2468").putString("secret_alarm_code", "2469").commit();
        Activity codes = Robolectric.buildActivity(CodesActivity.class).setup().get();
        assertEquals("2468", text(codes, R.id.current_passcode_tv));

        // The test expects the secret alarm code to follow the new PIN: 0042 gives 0043 with the
        // leading zeros kept. Both codes must reach the preferences and the server's disarm_code
        // and silent_alarm_code fields.
        type(codes, R.id.new_passcode, "0042");
        click(codes, R.id.save_changes_button);
        idleUntil(codes::isFinishing);

        assertEquals("0042", prefs().getString("disarm_code", ""));
        assertEquals("0043", prefs().getString("secret_alarm_code", ""));
        JSONObject member = server.member(prefs().getString("member_id", ""));
        assertEquals("0042", member.getString("disarm_code"));
        assertEquals("0043", member.getString("silent_alarm_code"));
    }

    @Test
    public void shortPinIsRefusedAndEmptyKeepsTheCodes() throws Exception {
        ApiServer server = serverWithSettings();
        registerNewMember();
        prefs().edit().putString("disarm_code", "2468").putString("secret_alarm_code", "2469").commit();
        Activity codes = Robolectric.buildActivity(CodesActivity.class).setup().get();
        // A three-digit PIN is refused: the screen stays open and the stored PIN keeps its old
        // value.
        type(codes, R.id.new_passcode, "123");
        click(codes, R.id.save_changes_button);
        idleUntil(() -> true);
        assertFalse(codes.isFinishing());
        assertEquals("2468", prefs().getString("disarm_code", ""));

        // API_URL is pointed at a local address on port 1. The save must then end in the server
        // error message, with both stored codes unchanged. The previous URL is put back before the
        // next step.
        String api = LifeLineEnterpriseApp.API_URL;
        LifeLineEnterpriseApp.API_URL = "http://127.0.0.1:1/v2/";
        // Earlier croutons are cancelled, so the check below can only match a message raised by
        // this attempt.
        Crouton.cancelAllCroutons();
        type(codes, R.id.new_passcode, "1357");
        click(codes, R.id.save_changes_button);
        idleUntil(() -> LiveMapTest.shows(codes.getWindow().getDecorView(), "Error communicating with server."));
        assertFalse(codes.isFinishing());
        assertEquals("2468", prefs().getString("disarm_code", ""));
        assertEquals("2469", prefs().getString("secret_alarm_code", ""));
        LifeLineEnterpriseApp.API_URL = api;

        // An empty field still closes the screen. The device's secret code and both server codes
        // keep their earlier values, 2468 and 2469.
        type(codes, R.id.new_passcode, "");
        click(codes, R.id.save_changes_button);
        idleUntil(codes::isFinishing);
        assertEquals("2469", prefs().getString("secret_alarm_code", ""));
        JSONObject member = server.member(prefs().getString("member_id", ""));
        assertEquals("2468", member.getString("disarm_code"));
        assertEquals("2469", member.getString("silent_alarm_code"));
    }

    @Test
    public void renewalCountsTheDaysLeftAndLinksToTheStore() {
        ApiServer server = serverWithSettings();
        String phone = registerNewMember();
        Activity renewal = Robolectric.buildActivity(RenewalActivity.class).setup().get();
        // A freshly registered member shows 0 days left. The renew button must open a VIEW intent
        // on a store app details page.
        assertTrue(text(renewal, R.id.info_text).contains(" 0 Days left"));
        click(renewal, R.id.renew_button);
        Intent store = shadowOf(renewal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));

        // The member pays; signing in again brings the new date.
        Date paid = new Date(System.currentTimeMillis() + 10 * 86400000L);
        // The new expiration is ten days of milliseconds ahead, at a fixed 06:00:00, so the
        // renewal screen must show 10 days after the member signs in again.
        server.setExpirationDate(prefs().getString("member_id", ""), new SimpleDateFormat("yyyy-MM-dd 06:00:00").format(paid));
        Activity signIn = Robolectric.buildActivity(ReRegisterActivity.class).setup().get();
        type(signIn, R.id.email_address_edittext, "ana" + phone + "@example.com");
        type(signIn, R.id.phone_number_edittext, phone);
        type(signIn, R.id.organizations, "Harbor City College");
        click(signIn, R.id.register_button);
        nextStarted(signIn);
        // The renewal screen is built anew, so it reads the expiration stored by the sign-in
        // instead of the earlier value.
        renewal = Robolectric.buildActivity(RenewalActivity.class).setup().get();
        assertTrue(text(renewal, R.id.info_text).contains(" 10 Days left"));
    }

    /** Whether the server keeps exactly these channels for this device's Parse installation. */
    private static boolean channelsAre(ApiServer server, String... expected) {
        // Only the first installation that has this device's id and a channels array is compared.
        // Both sides become sets, so order and duplicates are ignored, but a missing or extra
        // channel makes the result false. No matching installation also gives false, so idleUntil
        // keeps waiting.
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        for (JSONObject installation : server.installations()) {
            JSONArray channels = installation.optJSONArray("channels");
            if (id.equals(installation.optString("installationId")) && channels != null) {
                Set<Object> saved = new HashSet<>();
                for (int i = 0; i < channels.length(); i++) {
                    saved.add(channels.opt(i));
                }
                return saved.equals(new HashSet<>(Arrays.asList(expected)));
            }
        }
        return false;
    }

    @Test
    public void notificationBoxesSubscribeTheirChannelsAndComeBack() {
        ApiServer server = serverWithSettings();
        Activity settings = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // Tapping the disturbance row alone must subscribe exactly one channel and store its
        // preference as true.
        click(settings, R.id.row_disturbance);
        idleUntil(() -> channelsAre(server, "disturbance"));
        assertTrue(prefs().getBoolean(NotificationsActivity.NOTIFICATION_DISTURBANCE, false));

        // The all box must subscribe all five channels. Unticking meetup then drops only that
        // channel, stores it as false and leaves other as true.
        click(settings, R.id.all);
        idleUntil(() -> channelsAre(server, "disturbance", "repair-needed", "shady-activity", "meetup", "other"));
        click(settings, R.id.checkbox_meetup);
        idleUntil(() -> channelsAre(server, "disturbance", "repair-needed", "shady-activity", "other"));
        assertFalse(prefs().getBoolean(NotificationsActivity.NOTIFICATION_MEETUP, true));
        assertTrue(prefs().getBoolean(NotificationsActivity.NOTIFICATION_OTHER, false));

        // A new instance of the screen must tick its boxes from the stored preferences, so repair
        // stays ticked and meetup stays unticked.
        Activity again = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_repair)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_meetup)).isChecked());
    }

    private static Activity openWearable() {
        // Returns only after the latest dialog is no longer showing, so callers act on a screen
        // that has finished loading.
        Activity wearable = Robolectric.buildActivity(WearableActivity.class).setup().get();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return wearable;
    }

    @Test
    public void wearableLinksAndUnlinks() throws Exception {
        ApiServer server = serverWithSettings();
        registerNewMember();
        String memberId = prefs().getString("member_id", "");
        Activity wearable = openWearable();
        assertEquals("Link Wearable", text(wearable, R.id.save_changes_button));
        ((Spinner) wearable.findViewById(R.id.wearable_type_spinner)).setSelection(1);
        type(wearable, R.id.device_id_edittext, "W-100");
        type(wearable, R.id.confirm_device_id_edittext, "W-100");
        click(wearable, R.id.save_changes_button);
        // The button label turns to Unlink once linking succeeds. The newest device record must
        // then carry this member, the typed id and the type.
        idleUntil(() -> text(wearable, R.id.save_changes_button).equals("Unlink Wearable"));
        JSONObject device = server.devices().get(server.devices().size() - 1);
        assertEquals(memberId, device.getString("member_id"));
        assertEquals("W-100", device.getString("device_id"));
        assertEquals("Smart Watch", device.getString("type"));

        // A second screen must show the existing link, with the device id at the end of the info
        // text. Unlinking must leave no device record for this member.
        Activity again = openWearable();
        assertEquals("Unlink Wearable", text(again, R.id.save_changes_button));
        assertTrue(text(again, R.id.info_text).endsWith("W-100"));
        click(again, R.id.save_changes_button);
        idleUntil(() -> text(again, R.id.save_changes_button).equals("Link Wearable"));
        for (JSONObject d : server.devices()) {
            assertFalse(d.getString("member_id").equals(memberId));
        }
    }

    @Test
    public void wearableLinkChecksItsFields() {
        ApiServer server = serverWithSettings();
        registerNewMember();
        Activity wearable = openWearable();
        EditText id = wearable.findViewById(R.id.device_id_edittext);
        EditText confirm = wearable.findViewById(R.id.confirm_device_id_edittext);
        click(wearable, R.id.save_changes_button);
        // Validation runs before any request: a blank id sets an error on the id field, and
        // mismatched ids set an error on the confirm field.
        assertEquals("Device ID can't be blank.", String.valueOf(id.getError()));

        id.setText("W-200");
        confirm.setText("W-201");
        click(wearable, R.id.save_changes_button);
        assertEquals("Device ID's must match.", String.valueOf(confirm.getError()));

        confirm.setText("W-200");
        click(wearable, R.id.save_changes_button);
        // Even with matching ids, this test expects no W-200 device record on the server and no
        // dialog left showing.
        idleUntil(() -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (JSONObject d : server.devices()) {
            assertFalse(d.optString("device_id").equals("W-200"));
        }

        // Contact Info's own carrier list without the settings' wearable types still opens it.
        LifeLineEnterpriseApp.WEARABLE_TYPES = null;
        assertNull(((Spinner) openWearable().findViewById(R.id.wearable_type_spinner)).getAdapter());
    }
}
