/*
 * Holds process-wide state for the app. At start it records itself as the instance get() returns,
 * reads the API base address and opens the shared-preferences editor. It then registers the Parse
 * installation and fires a GET meta request whose answer overwrites the static settings below.
 * Screens reach the one Volley queue and the single progress dialog through get(), and use the
 * static helpers for connectivity, registration progress and bitmap cropping and scaling. The
 * settings hold their defaults until the meta answer arrives, so code that reads them early sees
 * these values.
 */
package com.obrodor.lifelineEDU;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.obrodor.lifelineEDU.util.KeyLoader;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Application: app-wide settings (loaded from the server's GET meta at start), the request
 * queue, the progress dialog and small bitmap helpers.
 */
public class LifeLineEnterpriseApp extends Application {

    /**
     * Base address that every request path is appended to, as in API_URL + "meta"; null until
     * onCreate reads it from resources.
     */
    public static String API_URL;
    /**
     * Sent as the X-Auth-Token header on every request made here; read once, from KeyLoader, when
     * the class loads.
     */
    public static String AUTH_TOKEN = KeyLoader.getInstance().getAuthToken();

    // Settings from GET meta; the screens fall back or wait while they are unset.
    public static String CARRIERS;
    public static String SUPPORT_TOPICS;
    public static String WEARABLE_TYPES;
    /**
     * Starts as an empty string, unlike the string settings beside it, which stay null until meta
     * fills them.
     */
    public static String HOWTOVIDEOS = "";
    public static String VIDEO_DISARM_LINK;
    public static String TWILIO_NUMBER;
    public static int LIFELINE_MINIMUM = 1;
    public static String LIFELINE_TEXT = "Add at least one LifeLine";
    public static double LOCATION_DISTANCE_THRESHOLD = 0.001;
    public static int TIME_TO_SHOW_CODE = 10;

    /** This build serves organizations, so members pick theirs when registering. */
    public static boolean enterprise = true;
    public static boolean HIDE_BACK = false;
    /**
     * One editor over the same preferences file that the activities open by name. It is set in
     * onCreate, so static callers such as updateRegistrationStep must run after the Application is
     * created.
     */
    public static SharedPreferences.Editor editor;

    /**
     * Set in onCreate; get() returns null before that.
     */
    private static LifeLineEnterpriseApp instance;
    private RequestQueue requestQueue;
    /**
     * The one dialog shown at a time; setProgressDialog replaces it and dismissProgressDialog
     * clears it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded first so that get() works for anything started below.
        instance = this;
        API_URL = getString(R.string.api_url);
        editor = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE).edit();

        // Parse must be initialized before the installation below is fetched and saved.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Asynchronous: onCreate returns before the settings arrive, and if the request fails they
        // keep their defaults.
        loadMeta();
    }

    public static LifeLineEnterpriseApp get() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use and reused afterwards, so every request in the app shares one
        // queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /** GET meta answers [{"key": ..., "value": ...}]; each known key fills its setting. */
    private void loadMeta() {
        JsonArrayRequest request = new JsonArrayRequest(API_URL + "meta",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Entries that are not objects are skipped. A key missing from an object
                        // reads as an empty string from optString and matches no case.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject setting = response.optJSONObject(i);
                            if (setting != null) {
                                applySetting(setting.optString("key"), setting.optString("value"));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure is only logged and not retried, so the defaults stay for this
                        // run.
                        Log.d("Error.Response", error.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", AUTH_TOKEN);
                return params;
            }
        };
        getRequestQueue().add(request);
    }

    private static void applySetting(String key, String value) {
        // Unknown keys are ignored. The three numeric keys need numeric strings such as "3" or
        // "0.002" for Integer.parseInt and Double.parseDouble.
        switch (key) {
            case "CARRIERS": CARRIERS = value; break;
            case "SUPPORT_TOPICS": SUPPORT_TOPICS = value; break;
            case "WEARABLE_TYPES": WEARABLE_TYPES = value; break;
            case "HOWTOVIDEOS": HOWTOVIDEOS = value; break;
            case "VIDEO_DISARM_LINK": VIDEO_DISARM_LINK = value; break;
            case "TWILIO_NUMBER": TWILIO_NUMBER = value; break;
            case "LIFELINE_MINIMUM": LIFELINE_MINIMUM = Integer.parseInt(value); break;
            case "LIFELINE_TEXT": LIFELINE_TEXT = value; break;
            case "LOCATION_DISTANCE_THRESHOLD": LOCATION_DISTANCE_THRESHOLD = Double.parseDouble(value); break;
            case "TIME_TO_SHOW_CODE": TIME_TO_SHOW_CODE = Integer.parseInt(value); break;
            default: break;
        }
    }

    public void setProgressDialog(Activity activity, String message) {
        // Dismissing first keeps at most one dialog open; a second call while one is showing
        // replaces it.
        dismissProgressDialog();
        // Indeterminate and not cancelable, so it stays up until dismissProgressDialog is called,
        // as the request listeners do.
        progressDialog = ProgressDialog.show(activity, "", message, true, false);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was already closed, so the next call starts from null.
        progressDialog = null;
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getBuildVersion() {
        try {
            // versionName of this package; the empty string is returned if the package lookup
            // fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and a network that exists but is
        // not connected also counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Records the onboarding step whose screen is open (1 verify, 2 disarm PIN, 3 profile) as the
     * registration_progress that SplashActivity routes on.
     */
    public static void updateRegistrationStep(int step) {
        // The index equals the step number: 0 stores "Register", 1 "Verify", 2 "Set Disarm" and 3
        // "Profile". A value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        String[] steps = {"Register", "Verify", "Set Disarm", "Profile"};
        // commit writes synchronously before returning.
        editor.putString("registration_progress", steps[step]).commit();
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The shorter side sets the square, so a 300x200 bitmap gives a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Draws an opaque disc first. SRC_IN then keeps the bitmap's pixels only where the disc
        // is, leaving the corners transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centers the crop. For 300x200, left is 50 and top is 0, so the source rect 50,0,250,200
        // maps onto 0,0,200,200.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /** Decodes an image file scaled down by powers of two to about 400 px. */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions first, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int scale = 1;
        // Doubles the scale while both halved sides stay at least 400. A 3000x2000 image goes to
        // scale 2, then 4, and stops because 3000/4/2 is 375, so it decodes at 750x500. An image
        // under 800 on either side keeps scale 1.
        while (bounds.outWidth / scale / 2 >= 400 && bounds.outHeight / scale / 2 >= 400) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Scales a bitmap so that its longer side is at most 200 px. */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= 200) {
            return bitmap;
        }
        // For 800x600 the ratio is 0.25, giving 200x150. A bitmap already within 200 px is
        // returned as the same object.
        float ratio = 200f / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }

    /** Posts an alert status message (passive, armed, triggered, cancelled, silent) to POST alert. */
    public class SendMessageTask extends AsyncTask<JSONObject, Void, Integer> {
        @Override
        protected Integer doInBackground(JSONObject... messages) {
            // Returns the HTTP status of the last message that got a response, or -1 when none did
            // or no message was passed.
            int status = -1;
            for (JSONObject message : messages) {
                try {
                    // Each message gets its own connection and POST; a failure on one is logged
                    // and the loop goes on.
                    HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + "alert").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("X-Auth-Token", AUTH_TOKEN);
                    OutputStream out = connection.getOutputStream();
                    // The body is the message's JSON text in UTF-8, matching the Content-Type
                    // header.
                    out.write(message.toString().getBytes("UTF-8"));
                    out.close();
                    // getResponseCode sends the request and waits for the answer.
                    status = connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("SQS Message Error", e.toString());
                }
            }
            return status;
        }
    }
}
