/*
 * Walks the whole sign-up from the walkthrough through registration, phone verification, disarm
 * PIN, thumb and disarm tests, profile and LifeLines, checking what each screen stores in
 * preferences and what reaches the ApiServer. member() and lifeline() create records by posting
 * straight to API_URL, so the app later finds them; each test then builds screens, fills fields,
 * taps buttons and follows the intents they fire with next(). The Rows provider serves the gallery
 * and contacts rows that tests place in its static table map before registering it under an
 * authority. Crouton messages are found by searching the window's views and are cancelled after
 * each match, so an earlier message never satisfies a later wait.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.obrodor.lifelineEDU.activity.*;
import com.viewpagerindicator.CirclePageIndicator;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubserver.ApiServer;

/** Onboarding from the walkthrough to the LifeLines, against the server stand-in. */
@RunWith(AppTestRunner.class)
public class OnboardingTest extends TestSupport {

    /** The device's content (gallery, contacts): rows by path, the first naming the columns; a selection matches column one. */
    public static class Rows extends ContentProvider {
        /**
         * Keyed by the URI path, such as "/contacts"; static and shared across tests, so a test
         * puts its rows here before registering the provider.
         */
        static final Map<String, Object[][]> tables = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Projection and sort are ignored; every path that is queried must have a table.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            Object[][] t = tables.get(uri.getPath());
            // The first row's values become the column names, so they must be Strings.
            MatrixCursor c = new MatrixCursor(Arrays.copyOf(t[0], t[0].length, String[].class));
            for (int i = 1; i < t.length; i++) {
                // Only the first selection argument is used and it is compared as text with column
                // one: args {"2"} matches row {2, "555-410-0011"} because String.valueOf(2) is
                // "2"; no args keeps every row.
                if (args == null || args[0].equals(String.valueOf(t[i][0]))) {
                    c.addRow(t[i]);
                }
            }
            return c;
        }
        /**
         * The provider is read-only: writes change nothing and report null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ApiServer server;

    @Before
    public void setUp() {
        // Clears Croutons left by an earlier test and waits until the app has set TWILIO_NUMBER,
        // which the verify screen needs.
        server = server();
        Crouton.cancelAllCroutons();
        idleUntil(() -> LifeLineEnterpriseApp.TWILIO_NUMBER != null);
    }

    // ---- steps ----

    /** Setup: a member on the server, and the preferences that registering leaves behind. */
    private static String member(String phone) throws Exception {
        // Unlike a full sign-up this writes no registration_progress, so each screen is tested on
        // its own.
        JSONObject m = post("member", new JSONObject().put("name", "Pat Lee")
                .put("email", phone + "@example.com").put("phone", phone).put("organization_id", "1"));
        prefs().edit().putString("member_id", m.getString("id")).putString("phone", phone)
                .putString("verification_code", m.getString("verification_code")).commit();
        return m.getString("id");
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        // Uses API_URL, so it follows the address the app uses; setDoOutput alone makes
        // HttpURLConnection send a POST, and the request goes out when the response is read.
        HttpURLConnection c = (HttpURLConnection) new URL(LifeLineEnterpriseApp.API_URL + path).openConnection();
        c.setRequestProperty("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    private static void lifeline(String memberId, String name, String phone) throws Exception {
        post("lifeline", new JSONObject().put("member_id", memberId).put("name", name).put("phone", phone));
    }

    private List<JSONObject> lifelinesOf(String memberId) {
        // optString gives "" for a record without member_id, so such records never match a real
        // id.
        return server.lifelines().stream().filter(l -> l.optString("member_id").equals(memberId)).collect(Collectors.toList());
    }

    private static Activity screen(Class<? extends Activity> type) {
        // setup() runs create, start, post-create, resume and visible, so the screen is ready for
        // taps.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static Activity screen(Class<? extends Activity> type, String flag, boolean value) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(flag, value)).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Object selected(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItem();
    }

    /** Types the text (if any) into the field, taps the button and returns the field's error. */
    private static String check(Activity a, int button, int field, String text) {
        // A null text leaves the field as it is, which tests the empty-field error.
        if (text != null) {
            type(a, field, text);
        }
        a.findViewById(button).performClick();
        // String.valueOf reports "null" when the field carries no error.
        return String.valueOf(((EditText) a.findViewById(field)).getError());
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent next = nextStarted(from);
        // Fails unless an explicit intent to the expected screen was started.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for a Crouton with the text over the activity, then clears it for the next one. */
    private static void alertShown(Activity a, String text) {
        // Crouton adds its view to the activity's window, so the whole decor view tree is
        // searched.
        idleUntil(() -> has(a.getWindow().getDecorView(), text));
        Crouton.cancelAllCroutons();
    }

    /**
     * Depth-first search that stops at the first TextView with exactly this text.
     */
    private static boolean has(View v, String text) {
        boolean found = v instanceof TextView && text.equals(((TextView) v).getText().toString());
        for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = has(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void pressAndHold(View v) {
        // Down and up share one down time; the two seconds idled between them run past the
        // platform's long-press timeout, so the held press counts as a long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogTitled(String title) {
        AlertDialog[] d = new AlertDialog[1];
        // Only the latest alert dialog is checked, unlike MainScreenTest's scan of every shown
        // dialog.
        idleUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
                && title.equals(String.valueOf(shadowOf(d[0]).getTitle())));
        return d[0];
    }

    /** Taps the organization field, searches, picks the one match and hands the choice back. */
    private static void pickOrganization(Activity form, String search) {
        form.findViewById(R.id.organizations).performClick();
        Intent pick = next(form, OrganizationsActivity.class);
        Activity orgs = open(pick);
        ListView list = orgs.findViewById(R.id.organizations_list);
        // The picker loads its four organizations from the server before any search.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        type(orgs, R.id.search_orgs, search);
        // The search narrows the list to exactly one organization, so the item at position 0 is
        // that match.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(orgs.isFinishing());
        // Hands the picker's result to the form's onActivityResult, as the system would after the
        // picker finishes.
        shadowOf(form).receiveResult(pick, shadowOf(orgs).getResultCode(), shadowOf(orgs).getResultIntent());
    }

    private static Activity register(String name, String email, String phone) {
        Activity a = screen(RegisterActivity.class);
        type(a, R.id.full_name_edit_text, name);
        type(a, R.id.email_address_edittext, email);
        if (phone != null) {
            type(a, R.id.phone_number_edittext, phone);
        }
        // Sets the organization field's text directly, without the picker.
        type(a, R.id.organizations, "Harbor City College");
        return a;
    }

    // ---- 1 walkthrough, 5 terms and FAQ ----

    @Test
    public void walkthroughGetStartedOpensRegister() {
        Activity walk = screen(WalkthroughActivity.class);
        ViewPager pager = walk.findViewById(R.id.view_pager);
        // Three walkthrough pages; the button is looked up after moving to the last one.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(walk.findViewById(R.id.indicator) instanceof CirclePageIndicator);
        pager.setCurrentItem(2);
        idleUntil(() -> walk.findViewById(R.id.get_started_button) != null);
        walk.findViewById(R.id.get_started_button).performClick();
        next(walk, RegisterActivity.class);
    }

    @Test
    public void termsAndFaqPagesLoadInTheirWebView() {
        Activity register = screen(RegisterActivity.class);
        TextView tos = register.findViewById(R.id.terms_of_service_text);
        ((Spanned) tos.getText()).getSpans(0, tos.length(), ClickableSpan.class)[0].onClick(tos);
        Activity terms = open(next(register, TermsOfServiceActivity.class));
        assertEquals("http://company.example/eula", shadowOf((WebView) terms.findViewById(R.id.faq_webview)).getLastLoadedUrl());

        Activity help = screen(HelpActivity.class);
        ((ListView) help.findViewById(R.id.help_list)).performItemClick(null, 1, 1);
        Activity faq = open(next(help, FAQActivity.class));
        assertEquals("http://safety-portal.example/faqs", shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl());
    }

    // ---- 2 register, 4 organization picker ----

    @Test
    public void registerFormChecksEachField() {
        // Get Started opens the form with no extras; without the carriers setting it offers the defaults.
        LifeLineEnterpriseApp.CARRIERS = null;
        Activity a = screen(RegisterActivity.class);
        // Without the carriers setting, the spinner offers 16 default carriers.
        assertEquals(16, ((Spinner) a.findViewById(R.id.mobile_carrier_spinner)).getAdapter().getCount());
        int go = R.id.register_button;
        assertEquals("Required", check(a, go, R.id.full_name_edit_text, null));
        // A single word is refused; the name needs a first and a last part.
        assertEquals("First and Last Name Required", check(a, go, R.id.full_name_edit_text, "Jane"));
        type(a, R.id.full_name_edit_text, "Jane Roe");
        assertEquals("Required", check(a, go, R.id.email_address_edittext, null));
        assertEquals("Invalid Email", check(a, go, R.id.email_address_edittext, "jane@roe"));
        type(a, R.id.email_address_edittext, "jane@roe.org");
        // "555123" is too short, and ten digits that start with 0 or 1 are refused.
        assertEquals("Please input a valid phone number.", check(a, go, R.id.phone_number_edittext, "555123"));
        assertEquals("Please input a phone number that does not start with 0 or 1.", check(a, go, R.id.phone_number_edittext, "1555123456"));
        assertEquals("Please input a phone number that does not start with 0 or 1.", check(a, go, R.id.phone_number_edittext, "0555123456"));
        type(a, R.id.phone_number_edittext, "5553100001");
        assertEquals("Please Choose Organization", check(a, go, R.id.organizations, null));
        // Every tap above failed a check, so the form never started another screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void organizationPickerSearchesAndHandsBackTheChoice() throws Exception {
        Activity register = screen(RegisterActivity.class);
        pickOrganization(register, "LAKE");
        assertEquals("Lakeview Public Library", text(register, R.id.organizations));
        // The picker stores the chosen organization's id, which registration then sends to the
        // server.
        assertEquals("4", prefs().getString("organization_id", ""));
        type(register, R.id.full_name_edit_text, "Lou Lake");
        type(register, R.id.email_address_edittext, "lou.lake@example.com");
        type(register, R.id.phone_number_edittext, "5553150001");
        register.findViewById(R.id.register_button).performClick();
        next(register, VerifyActivity.class);
        assertEquals("4", server.member(prefs().getString("member_id", "")).getString("organization_id"));
    }

    @Test
    public void existingMemberVerifiesOrSkipsVerificationWithTheDevicePhone() throws Exception {
        String id = member("5553200001");
        // Clearing preferences leaves the app knowing nothing, as on a fresh install, while the
        // member stays on the server.
        prefs().edit().clear().commit();
        Activity a = register("Pat Lee", "5553200001@example.com", "5553200001");
        a.findViewById(R.id.register_button).performClick();
        next(a, VerifyActivity.class);
        // Registering with the same name, email and phone reuses the existing member's id instead
        // of making a new one.
        assertEquals(id, prefs().getString("member_id", ""));
        assertEquals("Verify", prefs().getString("registration_progress", ""));

        // Another email for the same phone is refused.
        type(a, R.id.email_address_edittext, "someone.else@example.com");
        a.findViewById(R.id.register_button).performClick();
        alertShown(a, "Invalid phone and email combination. Phone number already in use.");

        // The phone number read from the device skips the SMS check.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The device number arrives as "15553200001"; the form shows it as the ten digits
        // "5553200001" and locks the field.
        shadowOf(tm).setLine1Number("15553200001");
        Activity b = register("Pat Lee", "5553200001@example.com", null);
        assertEquals("5553200001", text(b, R.id.phone_number_edittext));
        assertFalse(b.findViewById(R.id.phone_number_edittext).isEnabled());
        b.findViewById(R.id.register_button).performClick();
        // With the phone taken from the device, verification is skipped: progress jumps to Set
        // Disarm and verified is stored as "1".
        next(b, DisarmCreateActivity.class);
        assertEquals("Set Disarm", prefs().getString("registration_progress", ""));
        assertEquals("1", prefs().getString("verified", ""));
    }

    @Test
    public void profilePhotoFromTheGalleryIsSentAsBase64() throws Exception {
        File image = File.createTempFile("photo", ".png");
        // A real 300×240 PNG on disk, so the picked image can be read and encoded.
        ImageIO.write(new BufferedImage(300, 240, BufferedImage.TYPE_INT_RGB), "png", image);
        Rows.tables.put("/external/images/media/7", new Object[][]{{"_data"}, {image.getAbsolutePath()}});
        // Row 8 has no _data column, so the app finds no file path for it and shows the gallery
        // error.
        Rows.tables.put("/external/images/media/8", new Object[][]{{"title"}, {"No path"}});
        Robolectric.setupContentProvider(Rows.class, "media");

        Activity a = register("Ann Photo", "ann.photo@example.com", "5553300001");
        a.findViewById(R.id.title).performClick();
        Intent pick = nextStarted(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        alertShown(a, "Error uploading picture. Please use default gallery.");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_image).getVisibility());
        a.findViewById(R.id.register_button).performClick();
        next(a, VerifyActivity.class);
        // The photo is kept as base64 in preferences and the same text reaches the server with the
        // registration.
        String base64 = prefs().getString("base64", "");
        assertFalse(base64.isEmpty());
        assertEquals(base64, server.member(prefs().getString("member_id", "")).getString("base64"));
    }

    // ---- 3 already a user ----

    @Test
    public void alreadyAUserChecksThenFindsTheMember() throws Exception {
        String id = member("5553400001");
        prefs().edit().clear().commit();
        Activity register = screen(RegisterActivity.class);
        register.findViewById(R.id.already_user).performClick();
        Activity a = open(next(register, ReRegisterActivity.class));
        int go = R.id.register_button;
        assertEquals("Required", check(a, go, R.id.email_address_edittext, null));
        // Re-registering checks email, phone and organization in that order, each before the next.
        assertEquals("Invalid Email", check(a, go, R.id.email_address_edittext, "pat.lee"));
        type(a, R.id.email_address_edittext, "nobody@example.com");
        assertEquals("Required", check(a, go, R.id.phone_number_edittext, null));
        type(a, R.id.phone_number_edittext, "5553400099");
        assertEquals("Please Choose Organization", check(a, go, R.id.organizations, null));

        pickOrganization(a, "harbor");
        a.findViewById(go).performClick();
        // An email and phone that match no member are refused with a Crouton.
        alertShown(a, "User does not exist.");

        type(a, R.id.email_address_edittext, "5553400001@example.com");
        type(a, R.id.phone_number_edittext, "5553400001");
        a.findViewById(go).performClick();
        next(a, VerifyActivity.class);
        // A match restores the member's id and name and sends them on to verification.
        assertEquals(id, prefs().getString("member_id", ""));
        assertEquals("Pat Lee", prefs().getString("name", ""));
        assertEquals("Verify", prefs().getString("registration_progress", ""));
    }

    // ---- 6 phone verification, 7 disarm PIN ----

    @Test
    public void verifyTextsTheCodeAndWaitsForTheServer() throws Exception {
        String id = member("5553500001");
        // Opening the verify screen registers this device's installation with the member and the
        // organization "2" stored here.
        prefs().edit().putString("organization_id", "2").commit();
        Activity verify = screen(VerifyActivity.class);
        idleUntil(() -> server.installations().stream().anyMatch(i -> i.optString("member_id").equals(id)
                && i.optString("organization_id").equals("2")));
        String api = LifeLineEnterpriseApp.API_URL;
        // Port 1 refuses connections, so the check fails, shows the error and hides the progress
        // view; the old address is then restored.
        LifeLineEnterpriseApp.API_URL = "http://127.0.0.1:1/v2/";
        verify.findViewById(R.id.verify_button).performClick();
        alertShown(verify, "Error communicating with server.");
        assertEquals(View.INVISIBLE, verify.findViewById(R.id.progress_layout).getVisibility());
        LifeLineEnterpriseApp.API_URL = api;

        // a second tap while checking starts no second check: the composer opens once
        verify.findViewById(R.id.verify_button).performClick();
        // The second tap comes while the first check is running; after 300 ms of real time no
        // second composer intent has appeared.
        verify.findViewById(R.id.verify_button).performClick();
        Intent sms = nextStarted(verify);
        long settled = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertEquals(Uri.parse("sms:5550100199"), sms.getData());
        String body = sms.getStringExtra("sms_body");
        // The SMS body carries the member's verification code in the form "(code:…)", which the
        // server matches.
        assertTrue(body.contains("(code:" + prefs().getString("verification_code", "") + ")"));

        // An incoming text from the member's number with that body lets the server mark the member
        // verified, which the screen's polling then reports.
        server.receiveSms("+15553500001", body);
        AlertDialog done = dialogTitled("Got it. Thanks!");
        assertEquals("1", prefs().getString("verified", ""));
        assertEquals("1", server.member(id).getString("verified"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(verify, DisarmCreateActivity.class);
    }

    @Test
    public void verifyPollingEndsWithItsScreen() throws Exception {
        member("5553500002");
        org.robolectric.android.controller.ActivityController<VerifyActivity> verify =
                Robolectric.buildActivity(VerifyActivity.class).setup();
        verify.get().findViewById(R.id.verify_button).performClick();
        Intent sms = nextStarted(verify.get());
        // Recreating destroys the first screen; its polling must stop with it, so the SMS that
        // follows brings up no dialog within 500 ms.
        verify.recreate();
        server.receiveSms("+15553500002", sms.getStringExtra("sms_body"));
        long settled = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The new screen starts its own check when tapped and does show the confirmation.
        verify.get().findViewById(R.id.verify_button).performClick();
        dialogTitled("Got it. Thanks!");
    }

    @Test
    public void disarmPinGivesTheSecretCodeAndOpensTheThumbTest() {
        Activity a = screen(DisarmCreateActivity.class);
        // Opening the PIN screen records Set Disarm as the registration progress.
        assertEquals("Set Disarm", prefs().getString("registration_progress", ""));
        View save = a.findViewById(R.id.reveal_secret_alarm_button);
        type(a, R.id.four_digit_code_edittext, "004");
        // The save button shows only once four digits are typed.
        assertEquals(View.INVISIBLE, save.getVisibility());
        type(a, R.id.four_digit_code_edittext, "0042");
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        assertEquals("0042", prefs().getString("disarm_code", ""));
        // The secret code is the PIN plus one, padded to four digits: 0042 gives 0043, and 9999
        // wraps to 0000.
        assertEquals("0043", prefs().getString("secret_alarm_code", ""));
        assertTrue(next(a, ThumbTestActivity.class).getBooleanExtra("registering", false));

        type(a, R.id.four_digit_code_edittext, "9999");
        save.performClick();
        assertEquals("0000", prefs().getString("secret_alarm_code", ""));
    }

    // ---- 8 thumb test, disarm test, test done ----

    @Test
    public void thumbTestThenDisarmWithThePinThenTestDone() throws Exception {
        String id = member("5553600001");
        prefs().edit().putString("disarm_code", "2468").putString("secret_alarm_code", "2469").commit();
        Activity thumb = screen(ThumbTestActivity.class, "registering", true);
        View content = thumb.findViewById(android.R.id.content);
        // A press held 500 ms at one point passes the thumb test; progress moves to Profile and
        // the disarm test opens.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Profile", prefs().getString("registration_progress", ""));
        assertTrue(thumb.isFinishing());
        Activity test = open(next(thumb, DisarmTestActivity.class));

        type(test, R.id.disarm_edittext, "1111");
        // A wrong code clears the field and shows a Crouton.
        assertEquals("", text(test, R.id.disarm_edittext));
        alertShown(test, "Incorrect. Try again.");

        type(test, R.id.disarm_edittext, "2468");
        AlertDialog done = dialogTitled("Disarmed");
        assertTrue(shadowOf(done).getMessage().toString().startsWith("You have successfully disarmed the alarm."));
        // A correct code counts one simulation for the member on the server.
        idleUntil(() -> server.member(id).optInt("simulations") == 1);
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming leads to the test-done screen, whose Continue goes on to the profile, each
        // screen finishing as it leaves.
        Activity testDone = open(next(test, TestDoneActivity.class));
        assertTrue(test.isFinishing());
        testDone.findViewById(R.id.continue_button).performClick();
        next(testDone, ProfileActivity.class);
        assertTrue(testDone.isFinishing());
    }

    @Test
    public void disarmTestSecretCodeGivesTheDistressDialogAndSkipLeaves() throws Exception {
        String id = member("5553700001");
        prefs().edit().putString("disarm_code", "2468").putString("secret_alarm_code", "2469").commit();
        Activity test = screen(DisarmTestActivity.class);
        type(test, R.id.disarm_edittext, "2469");
        AlertDialog done = dialogTitled("Disarmed");
        // The secret code gives the distress message but still counts one simulation.
        assertTrue(shadowOf(done).getMessage().toString().startsWith("You have successfully triggered the distress alarm."));
        idleUntil(() -> server.member(id).optInt("simulations") == 1);
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(test::isFinishing);
        // Without the registering extra, confirming only closes the screen.
        assertNull(shadowOf(test).getNextStartedActivity());

        Activity skipped = screen(DisarmTestActivity.class, "registering", true);
        skipped.findViewById(R.id.skip_tv).performClick();
        next(skipped, ProfileActivity.class);
        assertTrue(skipped.isFinishing());
        // Skipping from the registering flow opens the profile and counts no further simulation.
        assertEquals(1, server.member(id).optInt("simulations"));
    }

    @Test
    public void disarmTestSirenEndsWithTheScreenAndStaysOffAfterACall() throws Exception {
        member("5553700002");
        List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // Every media file reports a 60-second length, and each new player's shadow is collected,
        // so the count of sirens played can be read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity skipped = screen(DisarmTestActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Nine seconds after opening, the screen has started exactly one player.
        assertEquals(1, players.size());
        // EMULATE makes calls in a wrong player state behave as on a device rather than throw.
        players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        skipped.findViewById(R.id.skip_tv).performClick();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) skipped.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A call ringing then ending after the skip must start no new player.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);

        org.robolectric.android.controller.ActivityController<DisarmTestActivity> closed =
                Robolectric.buildActivity(DisarmTestActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second screen closed two seconds after opening still has made no player 25 seconds
        // later, so its delayed start is dropped with the screen.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(1, players.size());
    }

    // ---- 9 profile ----

    @Test
    public void profileChecksSavesThenShowsItAgainOnEdit() throws Exception {
        String id = member("5553800001");
        // a second profile screen opened and closed over this one leaves this one its messages
        org.robolectric.android.controller.ActivityController<ProfileActivity> first =
                Robolectric.buildActivity(ProfileActivity.class).setup().pause();
        Robolectric.buildActivity(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("edit", true)).setup().pause().stop().destroy();
        Activity p = first.resume().get();
        View save = p.findViewById(R.id.continue_button);
        // Saving with nothing chosen reports the first missing item, and each fix moves on to the
        // next, in the order height, weight, ethnicity, birthdate.
        save.performClick();
        alertShown(p, "Please Choose Height");
        ((Spinner) p.findViewById(R.id.height_spinner)).setSelection(10);
        save.performClick();
        alertShown(p, "Please Choose Weight");
        ((Spinner) p.findViewById(R.id.weight_spinner)).setSelection(16);
        save.performClick();
        alertShown(p, "Please Choose Race / Ehtnicity");
        ((Spinner) p.findViewById(R.id.race_spinner)).setSelection(4);
        save.performClick();
        alertShown(p, "Please Input Valid Birthdate");

        p.findViewById(R.id.birthday_text).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.datePicker1)).updateDate(1990, 4, 12);
        date.findViewById(R.id.ok_button).performClick();
        assertEquals("05-12-1990", text(p, R.id.birthday_text));
        p.findViewById(R.id.male_image).performClick();
        p.findViewById(R.id.hair_red).performClick();
        p.findViewById(R.id.eye_green).performClick();
        save.performClick();
        next(p, LifeLineActivity.class);
        // Joins each key's stored and sent values with ";" so the two can be compared in one
        // check.
        String[] keys = {"height", "weight", "ethnicity", "birthday", "gender", "hair_color", "eye_color"};
        String stored = "", sent = "";
        for (String k : keys) {
            stored += prefs().getString(k, "") + ";";
            sent += server.member(id).getString(k) + ";";
        }
        assertEquals("5' 3\";150;Latino/Hispanic;1990-05-12 00:00:00;M;red;green;", stored);
        assertEquals(stored, sent);

        Activity e = screen(ProfileActivity.class, "edit", true);
        // The edit screen fills the form again from the saved values.
        assertEquals("5' 3\" 150 lbs Latino/Hispanic 05-12-1990", selected(e, R.id.height_spinner) + " "
                + selected(e, R.id.weight_spinner) + " " + selected(e, R.id.race_spinner) + " " + text(e, R.id.birthday_text));
        assertEquals(View.VISIBLE, e.findViewById(R.id.hair_red_checked).getVisibility());
        ((Spinner) e.findViewById(R.id.weight_spinner)).setSelection(17);
        e.findViewById(R.id.continue_button).performClick();
        idleUntil(e::isFinishing);
        assertEquals("155", server.member(id).getString("weight"));
        // In edit mode, saving updates the server and just closes the screen, without moving on to
        // the LifeLines list.
        assertNull(shadowOf(e).getNextStartedActivity());
    }

    // ---- 10 LifeLines list, 11 add and edit, 12 from contacts ----

    /** Opens the list and waits for the rows that GET member/{id} gives. */
    private static Activity lifelineList(int rows) {
        Activity list = screen(LifeLineActivity.class);
        ViewGroup layout = list.findViewById(R.id.lifeline_linear_layout);
        // The default is set opposite to the expected flag: with 0 rows a missing has_lifeline
        // reads true and fails, with 2 rows it reads false and fails, so the screen must have
        // written the flag either way.
        idleUntil(() -> layout.getChildCount() == rows && prefs().getBoolean("has_lifeline", rows == 0) == rows > 0);
        return list;
    }

    @Test
    public void lifelinesListEditsDeletesAndFinishesAtTheMinimum() throws Exception {
        member("5553900001");
        Activity empty = lifelineList(0);
        // With no LifeLines the finish button is hidden and back does not leave the screen.
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.finish_profile_button).getVisibility());
        empty.onBackPressed();
        assertFalse(empty.isFinishing());

        // A second member replaces member_id in preferences, so the list now loads this one's two
        // LifeLines.
        String id = member("5553900002");
        lifeline(id, "Ada One", "5553900011");
        lifeline(id, "Bo Two", "5553900012");
        Activity list = lifelineList(2);
        ViewGroup layout = list.findViewById(R.id.lifeline_linear_layout);
        View finish = list.findViewById(R.id.finish_profile_button);
        assertEquals(View.VISIBLE, finish.getVisibility());

        layout.getChildAt(0).performClick();
        Activity edit = open(next(list, AddLifeLineActivity.class));
        assertEquals("Ada One", text(edit, R.id.full_name_edit_text));
        // Editing an existing LifeLine hides the contact picker.
        assertEquals(View.GONE, edit.findViewById(R.id.choose_contacts_button).getVisibility());
        type(edit, R.id.full_name_edit_text, "Ada Uno");
        type(edit, R.id.email_address_edittext, "ada@uno.org");
        edit.findViewById(R.id.add_contacts_button).performClick();
        idleUntil(edit::isFinishing);
        JSONObject updated = lifelinesOf(id).get(0);
        assertEquals("Ada Uno ada@uno.org 5553900011", updated.getString("name") + " "
                + updated.getString("email") + " " + updated.getString("phone"));

        // A long press starts no screen and asks Delete?; confirming removes the row and the
        // server record.
        pressAndHold(layout.getChildAt(1));
        assertNull(shadowOf(list).getNextStartedActivity());
        dialogTitled("Delete?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> layout.getChildCount() == 1);
        assertEquals(1, lifelinesOf(id).size());
        assertEquals("Ada Uno", ((TextView) layout.getChildAt(0).findViewById(R.id.name)).getText().toString());

        finish.performClick();
        // Finishing marks registration Done and opens the main screen.
        assertEquals("Done", prefs().getString("registration_progress", ""));
        next(list, MainActivity.class);
        assertTrue(list.isFinishing());
    }

    @Test
    public void addLifeLineChecksAndCreates() throws Exception {
        String id = member("5554000001");
        Activity list = lifelineList(0);
        list.findViewById(R.id.addlife_line_button).performClick();
        Activity add = open(next(list, AddLifeLineActivity.class));
        int save = R.id.add_contacts_button;
        assertEquals("Please input the full name.", check(add, save, R.id.full_name_edit_text, null));
        type(add, R.id.full_name_edit_text, "Cy Three");
        // Eleven digits are refused; "(555) 400-0011" is accepted and stored as its ten digits,
        // 5554000011.
        assertEquals("Please input a valid 10 digit phone number.", check(add, save, R.id.phone_number_edittext, "1 (555) 400-0011"));
        type(add, R.id.phone_number_edittext, "(555) 400-0011");
        assertEquals("Please input a valid email.", check(add, save, R.id.email_address_edittext, "cy@three"));
        // The email is optional: an empty field passes.
        type(add, R.id.email_address_edittext, "");
        add.findViewById(save).performClick();
        idleUntil(add::isFinishing);
        Crouton.cancelAllCroutons();
        assertEquals("5554000011", lifelinesOf(id).get(0).getString("phone"));

        Activity again = screen(AddLifeLineActivity.class);
        type(again, R.id.full_name_edit_text, "Cy Again");
        type(again, R.id.phone_number_edittext, "5554000011");
        again.findViewById(save).performClick();
        // The same phone a second time is refused and no second record is made.
        alertShown(again, "LifeLine already exists.");
        assertFalse(again.isFinishing());
        assertEquals(1, lifelinesOf(id).size());

        // Port 1 refuses connections, so the save fails with an error and the form keeps what was
        // typed.
        LifeLineEnterpriseApp.API_URL = "http://127.0.0.1:1/v2/";
        again.findViewById(save).performClick();
        alertShown(again, "Error communicating with server.");
        assertFalse(again.isFinishing());
        assertEquals("Cy Again", text(again, R.id.full_name_edit_text));
    }

    @Test
    public void lifelinesFromContactsAreSortedTickedAndSaved() throws Exception {
        String id = member("5554100001");
        lifeline(id, "Amy Best", "5554100011");
        // Contacts are listed with a has-phone flag, and phones are kept by contact id; "No Phone"
        // has the flag at 0 and is left out, leaving two rows.
        Rows.tables.put("/contacts", new Object[][]{{"_id", "display_name", "has_phone_number"},
                {1, "Zed Young", 1}, {2, "Amy Best", 1}, {3, "No Phone", 0}});
        Rows.tables.put("/data/phones", new Object[][]{{"contact_id", "data1"}, {1, "+1 (555) 410-0012"}, {2, "555-410-0011"}});
        // Registered under the contacts authority, so the contacts and phone queries reach Rows,
        // the phone query matching on contact_id.
        Robolectric.setupContentProvider(Rows.class, "com.android.contacts");

        Activity list = lifelineList(1);
        list.findViewById(R.id.addlife_line_button).performClick();
        Activity add = open(next(list, AddLifeLineActivity.class));
        add.findViewById(R.id.choose_contacts_button).performClick();
        Activity contacts = open(next(add, MultipleLifeLineActivity.class));
        ListView view = contacts.findViewById(R.id.contacts_list);
        idleUntil(() -> view.getAdapter() != null);
        assertEquals(2, view.getAdapter().getCount());
        String rows = "";
        for (int i = 0; i < 2; i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows += ((TextView) row.findViewById(R.id.name)).getText() + " " + ((CheckBox) row.findViewById(R.id.add_checkbox)).isChecked() + ";";
        }
        // Rows are sorted by name, and Amy starts ticked because her number, once formatting is
        // stripped, matches her existing LifeLine.
        assertEquals("Amy Best true;Zed Young false;", rows);
        View zed = view.getAdapter().getView(1, null, view);

        zed.performClick();
        contacts.findViewById(R.id.save_button).performClick();
        idleUntil(contacts::isFinishing);
        assertTrue(add.isFinishing());
        // Zed's "+1 (555) 410-0012" is saved as ten digits, and Amy is not added twice, leaving
        // the two phones shown.
        assertEquals("[5554100011, 5554100012]", lifelinesOf(id).stream().map(l -> l.optString("phone")).sorted()
                .collect(Collectors.toList()).toString());
    }
}
