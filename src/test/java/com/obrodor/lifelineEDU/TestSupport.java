package com.obrodor.lifelineEDU;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.obrodor.lifelineEDU.activity.RegisterActivity;
import com.obrodor.lifelineEDU.activity.SplashActivity;

import org.robolectric.RuntimeEnvironment;

import com.parse.ParseReset;

import org.junit.After;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ApiServer;

/** Shared steps of the tests: the server stand-in, the app's preferences and the main looper. */
public abstract class TestSupport {

    /** Android starts the Application once per process; the tests start it once per test. */
    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /** Requests still in flight when a test ends are dropped, so that none answers in the next one. */
    @After
    public void dropRequests() {
        LifeLineEnterpriseApp.get().getRequestQueue().cancelAll(request -> true);
    }

    /** The server stand-in on the port of the app's api_url setting (AppTestRunner starts it first). */
    public static ApiServer server() {
        Context context = RuntimeEnvironment.getApplication();
        // Uri.getPort gives -1 when api_url names no port. ApiServer.start returns any server
        // already running, whatever port it is given, so the first caller fixes the port.
        return ApiServer.start(Uri.parse(context.getString(R.string.api_url)).getPort());
    }

    /** Starts the server stand-in before any Application exists, on the port that settings.xml names. */
    public static void startServer() throws Exception {
        String settings = new String(Files.readAllBytes(Paths.get("src/main/res/values/settings.xml")), StandardCharsets.UTF_8);
        Matcher port = Pattern.compile("api_url\">http://127.0.0.1:(\\d+)/").matcher(settings);
        port.find();
        ApiServer.start(Integer.parseInt(port.group(1)));
    }

    /** The server stand-in, once the Application's start-up has loaded its settings (GET meta). */
    public static ApiServer serverWithSettings() {
        ApiServer server = server();
        idleUntil(() -> LifeLineEnterpriseApp.WEARABLE_TYPES != null);
        return server;
    }

    /** Registers a new member on the register screen; returns its phone number. */
    public static String registerNewMember() {
        // nanoTime/1000 is in microseconds; taking it mod 9000000 and adding 1000000 always gives
        // seven digits, so the number always has ten digits. For example, 123456789 gives 6456789,
        // then 7456789, then 5557456789. Each call needs a new number because the server refuses a
        // phone that is already in use.
        String phone = "555" + (1000000 + (System.nanoTime() / 1000) % 9000000);
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.full_name_edit_text)).setText("Ana Cruz");
        ((EditText) register.findViewById(R.id.email_address_edittext)).setText("ana" + phone + "@example.com");
        ((EditText) register.findViewById(R.id.phone_number_edittext)).setText(phone);
        ((EditText) register.findViewById(R.id.organizations)).setText("Harbor City College");
        register.findViewById(R.id.register_button).performClick();
        // Blocks until the register screen starts another screen and fails after 10 s; the intent
        // itself is not used.
        nextStarted(register);
        return phone;
    }

    /** Starts the app again from its launch screen; returns the screen that it routes to. */
    public static String restartOpens() {
        // Intents started earlier in the test stay queued. Clearing them makes nextStarted below
        // see what the new splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (where Volley answers) until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle() runs every task already due on the main looper and returns; tasks posted
            // later wait for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            // The check runs right after each pass, so a condition that is already met returns
            // without sleeping. The deadline is tested only after a failed check.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        // A one-element array, because the lambda may only capture effectively final variables; it
        // carries out the intent that the condition saw.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later call will
        // not return it again.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the screen that an intent names, as Android would. */
    public static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Passing the intent lets the new screen read it, extras included, through
            // getIntent(); setup() runs the screen through to resume.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
