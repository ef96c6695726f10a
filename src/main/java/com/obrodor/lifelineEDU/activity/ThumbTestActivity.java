/*
 * Runs a press-and-hold test screen: a press anywhere on the content area buzzes, starts the thumb
 * animation and begins a vibration that repeats every 10 seconds while held, and lifting the
 * finger opens DisarmTestActivity and closes this screen. The registering extra from the launch
 * intent picks the text shown, where SKIP leads and which analytics category is sent; only in that
 * mode does a release also store "Profile" as the registration progress. The touch listener and
 * the delayed vibration runnable share thumbDown, which starts and stops the repeat. A call-state
 * listener registered in onCreate finishes the screen when the phone rings, and onDestroy removes
 * it.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

public class ThumbTestActivity extends BaseActivity {

    TextView line1;
    TextView line2;
    TextView line3;
    TextView skip;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    Thread thread;
    Handler handler;

    Activity mActivity;
    Vibrator vibrator;

    /**
     * Set on press and cleared on release, when finishing or on destroy; the repeating vibration
     * re-posts itself only while it is true, and a release acts only when it is true.
     */
    boolean thumbDown = false;
    /**
     * Stays false when the intent carries no extras, which gives the account (non-onboarding)
     * flow.
     */
    boolean registering = false;

    private PhoneStateListener phoneStateListener;

    ImageView thumbPulseStatic;

    AnimationDrawable thumbGif;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumb_test);
        mActivity = this;

        // HIDE_BACK works once: when it is set, the up arrow is not enabled here and the flag is
        // reset, so the next screen that checks it shows the arrow again.
        if (!LifeLineEnterpriseApp.HIDE_BACK) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            LifeLineEnterpriseApp.HIDE_BACK = false;
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Bundle b = getIntent().getExtras();
        if(b != null) {
            registering = b.getBoolean("registering", false);
        }
        TagManager tagManager = TagManager.getInstance(this);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("openScreen", DataLayer.mapOf(
                "screenName", "thumb test"
        ));
        thumbPulseStatic = ((ImageView) findViewById(R.id.thumb_image_pulse_static));

        line1 = (TextView) findViewById(R.id.line1_test);
        line2 = (TextView) findViewById(R.id.line2_test);
        line3 = (TextView) findViewById(R.id.line3_test);
        skip = (TextView) findViewById(R.id.skip_tv);

        SpannableString content = new SpannableString("SKIP");
        // "skip".length() is 4, the same length as "SKIP", so the underline covers the whole word.
        content.setSpan(new UnderlineSpan(), 0, "skip".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        skip.setText(content);

        // In registration the up arrow is switched off even if it was just enabled above.
        if(registering) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            line1.setText("Ready to see the magic happen?\n\n" + "Press and hold your thumb here to activate the mode, then let go!");
            line2.setVisibility(View.GONE);
        }

        if(registering) {
            // During registration SKIP moves forward to ProfileActivity; outside it, SKIP just
            // finishes and returns to the caller.
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Localytics.tagEvent("Remind Me Later");
                    TagManager tagManager = TagManager.getInstance(mActivity);
                    DataLayer dataLayer = tagManager.getDataLayer();
                    dataLayer.pushEvent("interaction", DataLayer.mapOf(
                            "eCategory", "onboarding",
                            "eAction", "test app",
                            "eLabel", "skip test"
                    ));
                    Intent intent = new Intent(mActivity, ProfileActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            // Outside registration this event is pushed once, when the screen opens.
            dataLayer.pushEvent("interaction", DataLayer.mapOf(
                    "eCategory", "account",
                    "eAction", "test app"
            ));
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TagManager tagManager = TagManager.getInstance(mActivity);
                    DataLayer dataLayer = tagManager.getDataLayer();
                    dataLayer.pushEvent("interaction", DataLayer.mapOf(
                            "eCategory", "account",
                            "eAction", "test app",
                            "eLabel", "skip test"
                    ));
                    finish();
                }
            });
        }

        // The listener sits on the content root, so a press anywhere counts. It returns true for
        // every event, which consumes the press so that ACTION_UP is also delivered here.
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Once the screen is finishing, events are swallowed and thumbDown is cleared, so
                // a late release cannot start DisarmTestActivity a second time.
                if (mActivity == null || mActivity.isFinishing()) {
                    thumbDown = false;
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        vibrator.vibrate(200);

                        // The resource has to be an animation-list drawable, or the cast on the
                        // next line throws ClassCastException.
                        thumbPulseStatic.setImageResource(R.drawable.thumb_gif_animation);
                        thumbGif = (AnimationDrawable) thumbPulseStatic.getDrawable();
                        thumbGif.start();
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                        // The first repeat comes 10 s after the press; the 200 ms buzz above
                        // covers the moment of touch.
                        startThumbHapticFeedback();
                        thumbDown = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (thumbDown) {
                            thumbDown = false;
                            thumbGif.start();
                            if (registering) {
                                TagManager tagManager = TagManager.getInstance(mActivity);
                                DataLayer dataLayer = tagManager.getDataLayer();
                                dataLayer.pushEvent("interaction", DataLayer.mapOf(
                                        "eCategory", "onboarding",
                                        "eAction", "test app",
                                        "eLabel", "success"
                                ));
                            }
                            // Writes through the app-wide editor, only while registering. commit() is
                            // synchronous, so the progress is stored before the next screen starts.
                            if (registering) {
                                LifeLineEnterpriseApp.editor.putString("registration_progress", "Profile").commit();
                            }
                            // The flag is forwarded so the next screen follows the same flow.
                            Intent intent = new Intent(mActivity, DisarmTestActivity.class);
                            intent.putExtra("registering", registering);
                            startActivity(intent);
                            finish();
                        }
                        break;
                }
                return true;
            }
        });

        // A ringing call ends the test screen; idle and off-hook states are ignored.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    mActivity.finish();
                }
            }
        };

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Each run re-posts itself 10000 ms later while thumbDown holds. For example, holding for 25 s
     * gives buzzes at 0, 10 and 20 s, and the chain ends at the first check after release.
     */
    public void startThumbHapticFeedback() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (thumbDown) {
                    vibrator.vibrate(200);
                    startThumbHapticFeedback();
                }
            }
        }, 10000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            // LISTEN_NONE stops call-state callbacks to this listener after the screen is gone.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Any vibration runnable still pending sees false and ends without re-posting.
        thumbDown = false;
    }
}
