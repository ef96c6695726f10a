/*
 * Verifies the member's phone number during onboarding. onCreate identifies the member to
 * Localytics and to the Parse installation from shared preferences, records registration step 1
 * and wires the verify button. A tap shows the progress overlay and calls checkVerification, which
 * GETs the member's verify endpoint with the auth header. A "true" answer stores verified="1" and
 * shows a dialog leading to DisarmCreateActivity; any other answer opens the SMS app on the first
 * try and queues the request again until the screen finishes, while a network error stops the
 * polling. The static mActivity lets finishActivity close the screen from elsewhere.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;
import com.parse.ParseInstallation;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class VerifyActivity extends BaseActivity {

    /**
     * Static so finishActivity() can reach the screen; it holds the last created instance until
     * that one is destroyed.
     */
    static Activity mActivity;
    RelativeLayout progressLayout;
    Button verifyButton;

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    Thread thread;
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        mActivity = this;

        settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
        editor = settings.edit();

        Localytics.openSession();
        Localytics.setCustomerId(settings.getString("member_id", ""));
        Localytics.setProfileAttribute("Member Id", settings.getString("member_id", ""));
        // Organization id falls back to "1" for Localytics and the Parse installation below.
        Localytics.setProfileAttribute("Organization Id", settings.getString("organization_id", "1"));
        Localytics.setCustomDimension(0, "enterprise");

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        installation.put("organization_id", settings.getString("organization_id", "1"));
        installation.put("member_id", settings.getString("member_id", ""));

        // The save runs in the background, so onCreate does not wait for it.
        installation.saveInBackground();

        TagManager tagManager = TagManager.getInstance(this);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("openScreen", DataLayer.mapOf(
                "screenName", "verify number"
        ));

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        verifyButton = (Button) findViewById(R.id.verify_button);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a check runs (its overlay shows), another tap starts nothing.
                if (progressLayout.getVisibility() == View.VISIBLE)
                    return;
                // first=true, so only the first not-verified answer opens the SMS composer; the
                // repeat polls pass false.
                checkVerification(true);
                Localytics.tagEvent("Verify Button Clicked");
                TagManager tagManager = TagManager.getInstance(mActivity);
                DataLayer dataLayer = tagManager.getDataLayer();
                dataLayer.pushEvent("interaction", DataLayer.mapOf(
                        "eCategory", "onboarding",
                        "eAction", "verify number clicked"
                ));
                // Volley delivers callbacks later on the main thread, so the overlay is already
                // visible before any answer can hide it.
                progressLayout.setVisibility(View.VISIBLE);
            }
        });

        LifeLineEnterpriseApp.updateRegistrationStep(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending error croutons are dropped so none appears after the screen is gone.
        Crouton.cancelAllCroutons();
        // The field is cleared only if it still points at this instance, so a newer VerifyActivity
        // is not lost.
        if (mActivity == this)
            mActivity = null;
    }

    public static void finishActivity() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    private void checkVerification(final boolean first) {
        // The URL is API_URL + "member/" + member_id + "/verify"; with member_id 42 it ends in
        // "member/42/verify".
        StringRequest sr = new StringRequest(Request.Method.GET, LifeLineEnterpriseApp.API_URL + "member/" + settings.getString("member_id", "") + "/verify", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Exact match: any other body, such as "false" or "true " with a trailing space,
                // counts as not verified.
                if (response.equals("true")) {
                    progressLayout.setVisibility(View.INVISIBLE);
                    // commit() writes synchronously, so the flag is stored before the dialog
                    // appears.
                    settings.edit().putString("verified", "1").commit();

                    // Guards against showing a dialog on a window that is finishing or already
                    // destroyed.
                    if (!isFinishing() && !isDestroyed()) {
                        successDialog();
                    }
                } else {
                    if(first) {
                        // The message is put under both sms_body and EXTRA_TEXT, so an SMS app
                        // reading either key gets the verification code.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + LifeLineEnterpriseApp.TWILIO_NUMBER));
                        intent.putExtra("sms_body", "Press send to verify your mobile number (code:" + settings.getString("verification_code", "") + ") You are confirming permission to enable phone location services in the event of an emergency.");
                        intent.putExtra(Intent.EXTRA_TEXT, "Press send to verify your mobile number (code:" + settings.getString("verification_code", "") + ") You are confirming permission to enable phone location services in the event of an emergency.");
                        startActivity(intent);
                    }

                    // Keep polling until the number is verified or this screen goes away
                    if (!isFinishing() && !isDestroyed()) {
                        // The next poll is queued as soon as an answer arrives, with no delay
                        // between requests.
                        checkVerification(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {
                // Polling stops; the overlay is hidden so that a tap can check again.
                Log.d("Error.Response", response.toString());
                progressLayout.setVisibility(View.INVISIBLE);
                Crouton.makeText(VerifyActivity.this, "Error communicating with server.", Style.ALERT).show();
            }
        }) {
            @Override
            public java.util.Map<String, String> getHeaders() throws AuthFailureError {
                java.util.Map<String, String> params = new HashMap<String, String>();
                // Every poll sends the app-wide token in the X-Auth-Token header.
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }
        };
        LifeLineEnterpriseApp.get().getRequestQueue().add(sr);
    }

    private void successDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Got it. Thanks!")
                .setMessage("We have successfully verified your mobile phone number.")
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Localytics.tagEvent("Verify Success");
                        TagManager tagManager = TagManager.getInstance(mActivity);
                        DataLayer dataLayer = tagManager.getDataLayer();
                        dataLayer.pushEvent("interaction", DataLayer.mapOf(
                                "eCategory", "onboarding",
                                "eAction", "verify sucess"
                        ));
                        // This screen is not finished here; it stays on the back stack until
                        // finishActivity() or a back press.
                        Intent intent = new Intent(mActivity, DisarmCreateActivity.class);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
