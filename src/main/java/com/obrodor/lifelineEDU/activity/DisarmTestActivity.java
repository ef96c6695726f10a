/*
 * Runs a timed alarm drill. After a 1.5 s lead-in, a 20 s countdown and a progress wheel run
 * together, a siren and an optional strobe start partway through, and at zero a recorded clip
 * plays and is followed by a looping siren. Typing four digits that match either the stored disarm
 * code or the stored secret alarm code stops everything, shows a confirmation dialog and asks the
 * server for a test call back; a wrong code clears the field. A matched code, Skip and onDestroy
 * each clear timerContinue and set the strobe runner's requestStop flag, and the player field mp
 * is shared with the call-state listener, which pauses and resumes it. Skip and the dialog's Done
 * button open the next onboarding screen only when registering is true.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.util.ProgressWheel;
import com.obrodor.lifelineEDU.util.StrobeRunner;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DisarmTestActivity extends BaseActivity {

    ImageView disarm1;
    ImageView disarm2;
    ImageView disarm3;
    ImageView disarm4;
    EditText disarmCodeET;
    TextView disarmInfoText, countdownText, skip;
    ProgressWheel progressWheel;
    SharedPreferences settings;
    /**
     * Sleep in milliseconds between progress-wheel increments on the wheel thread.
     */
    long tickRate;
    MediaPlayer mp;
    Thread thread;
    /**
     * Checked by the countdown on every tick and at finish, so clearing it cancels the countdown
     * and suppresses the final clip.
     */
    boolean timerContinue = true;
    Activity mActivity;
    Handler handler;
    /**
     * Steps drawn so far; the wheel thread stops once this passes 360, so 361 steps are drawn in
     * total (0 through 360).
     */
    int progress = 0;
    Runnable progressRunnable;
    /**
     * Read from the "registering" extra; it decides whether Skip and Done open the next onboarding
     * screen and which analytics category Skip reports.
     */
    boolean registering = false;
    /**
     * Keeps the siren and strobe start to a single time, on the first countdown tick under 14 s.
     */
    boolean played = false;
    public final Handler mHandler = new Handler();
    Thread flashThread;
    StrobeRunner runner;
    Camera cam;
    /**
     * Set only by the camera probe in onCreate; while false, no strobe thread is started.
     */
    boolean flashAvailable = false;

    PhoneStateListener phoneStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disarm);

        mActivity = this;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream, which MediaPlayer.create plays on by default, to its maximum;
        // flags 0 shows no volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Stays false when the extra is absent or the intent carries no extras at all.
            registering = extras.getBoolean("registering", false);
        }

        runner = StrobeRunner.getInstance();

        // The camera is probed only when no strobe is already running; otherwise flashAvailable
        // keeps its false default and no second strobe thread is started.
        if (!runner.isRunning) {
            try {
                // Opening the camera and releasing it at once only tests that it can be opened; a
                // null result or a RuntimeException, for example while another app holds the
                // camera, marks the flash as unavailable.
                cam = Camera.open();
                if (cam == null) {
                    flashAvailable = false;
                } else {
                    flashAvailable = true;
                    cam.release();
                }
            } catch (RuntimeException runEx) {
                flashAvailable = false;
            }
        }

        // Holds the disarm code, the secret alarm code and the member id that are read later on
        // this screen.
        settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        tickRate = 55L; // 55 gives full progress wheel in 20 seconds

        // Runs on its own thread, started together with the 20 s countdown; each pass advances the
        // wheel one step and then sleeps, so 361 passes × 55 ms ≈ 19.9 s.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                while(progress <= 360) {
                    progressWheel.incrementProgress();
                    progress++;
                    try {
                        Thread.sleep(tickRate);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        };

        disarmInfoText = (TextView) findViewById(R.id.disarm_text);
        // Pulses the info text between 40% and full opacity, one second each way, with no end.
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        disarmInfoText.startAnimation(anim);

        countdownText = (TextView) findViewById(R.id.countdown_text);
        // The timers post to this thread's looper, so nothing visible happens until 1.5 s after
        // onCreate has returned and all the views below are set up.
        startTimer();

        disarm1 = (ImageView) findViewById(R.id.disarm_1);
        disarm2 = (ImageView) findViewById(R.id.disarm_2);
        disarm3 = (ImageView) findViewById(R.id.disarm_3);
        disarm4 = (ImageView) findViewById(R.id.disarm_4);
        disarmCodeET = (EditText) findViewById(R.id.disarm_edittext);
        disarmCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged (CharSequence s,int start, int before, int count) {
                // Fills one circle per character typed; lengths above 4 leave the circles as they
                // are.
                switch(disarmCodeET.length()) {
                    case 0:
                        disarm1.setImageResource(R.drawable.disarm_circle_normal);
                        disarm2.setImageResource(R.drawable.disarm_circle_normal);
                        disarm3.setImageResource(R.drawable.disarm_circle_normal);
                        disarm4.setImageResource(R.drawable.disarm_circle_normal);
                        break;
                    case 1:
                        disarm1.setImageResource(R.drawable.disarm_circle_checked);
                        disarm2.setImageResource(R.drawable.disarm_circle_normal);
                        disarm3.setImageResource(R.drawable.disarm_circle_normal);
                        disarm4.setImageResource(R.drawable.disarm_circle_normal);
                        break;
                    case 2:
                        disarm1.setImageResource(R.drawable.disarm_circle_checked);
                        disarm2.setImageResource(R.drawable.disarm_circle_checked);
                        disarm3.setImageResource(R.drawable.disarm_circle_normal);
                        disarm4.setImageResource(R.drawable.disarm_circle_normal);
                        break;
                    case 3:
                        disarm1.setImageResource(R.drawable.disarm_circle_checked);
                        disarm2.setImageResource(R.drawable.disarm_circle_checked);
                        disarm3.setImageResource(R.drawable.disarm_circle_checked);
                        disarm4.setImageResource(R.drawable.disarm_circle_normal);
                        break;
                    case 4:
                        disarm1.setImageResource(R.drawable.disarm_circle_checked);
                        disarm2.setImageResource(R.drawable.disarm_circle_checked);
                        disarm3.setImageResource(R.drawable.disarm_circle_checked);
                        disarm4.setImageResource(R.drawable.disarm_circle_checked);
                        break;
                    default:
                        break;
                }
                // Each change that leaves exactly four characters is checked, first against the
                // stored disarm code and then against the secret alarm code.
                if(disarmCodeET.length() == 4) {

                    if(disarmCodeET.getText().toString().equals(settings.getString("disarm_code", ""))) {
                        // Stops the strobe, then releases the siren and nulls the field so the
                        // call-state listener and onDestroy leave the released player alone;
                        // clearing timerContinue makes the next tick cancel the countdown.
                        runner.requestStop = true;
                        if(mp != null) {
                            mp.release();
                            mp = null;
                        }
                        timerContinue = false;
                        // The call-back request is sent right after the dialog appears, whatever
                        // the user then does in the dialog.
                        successDialog();
                        simulationCall();

                    } else if(disarmCodeET.getText().toString().equals(settings.getString("secret_alarm_code",""))) {
                        runner.requestStop = true;
                        if(mp != null) {
                            mp.release();
                            mp = null;
                        }
                        timerContinue = false;
                        successSecretDialog();
                        simulationCall();
                    } else {
                        Crouton.makeText(mActivity, "Incorrect. Try again.", Style.ALERT).show();
                        // Clearing the field fires onTextChanged again with length 0, and that
                        // pass resets all four circles.
                        disarmCodeET.setText("");
                    }

                }
            }

            @Override
            public void beforeTextChanged (CharSequence s,int start, int count, int after) {
            }

            @Override
            public void afterTextChanged (Editable s) {
            }
        });
        disarmCodeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is reported as handled, so the keyboard's action key has no
                // default effect.
                return true;
            }
        });

        skip = (TextView) findViewById(R.id.skip_tv);
        SpannableString ss = new SpannableString("SKIP");
        // "skip".length() is 4, so the underline covers the whole of "SKIP".
        ss.setSpan(new UnderlineSpan(), 0, "skip".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        skip.setText(ss);
        skip.setVisibility(View.VISIBLE);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> values = new HashMap<>();
                values.put("Action", "Skip");
                Localytics.tagEvent("Test App", values);
                // Only the event category differs: onboarding while registering, account
                // otherwise.
                if(registering) {
                    TagManager tagManager = TagManager.getInstance(mActivity);
                    tagManager.getDataLayer().pushEvent("interaction", DataLayer.mapOf(
                            "eCategory", "onboarding",
                            "eAction", "test app",
                            "eLabel", "skip test"));
                } else {
                    TagManager tagManager = TagManager.getInstance(mActivity);
                    tagManager.getDataLayer().pushEvent("interaction", DataLayer.mapOf(
                            "eCategory", "account",
                            "eAction", "test app",
                            "eLabel", "skip test"));
                }

                // Same teardown as a matched code, so the strobe, siren and countdown stop before
                // the screen closes.
                runner.requestStop = true;
                if(mp != null) {
                    mp.release();
                    mp = null;
                }
                timerContinue = false;
                // Only during onboarding does Skip move on to the profile screen; otherwise the
                // screen just closes.
                if(registering) {
                    // Navigate to the profile activity to add profile info
                    Intent intent = new Intent(mActivity, ProfileActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // The siren pauses while a call rings or is off hook and resumes when the line
                // goes idle; before the siren starts and after any teardown mp is null, so nothing
                // happens then.
                if (state == TelephonyManager.CALL_STATE_RINGING) {

                    if(mp != null) {
                        mp.pause();
                    }

                }
                else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    if(mp != null) {
                        mp.start();

                    }

                } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {

                    if(mp != null) {
                        mp.pause();

                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            // Unregistered with LISTEN_NONE in onDestroy.
            mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Chains two timers: a 1.5 s lead-in whose ticks are ignored, then a 20 s countdown ticking
     * once per second, started together with the wheel thread.
     */
    private void startTimer() {
        new CountDownTimer(1500, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                new CountDownTimer(20000,1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if(timerContinue) {
                            // The first tick under 14 000 ms, about 6 s into the countdown, starts
                            // the siren and, when the camera probe succeeded, the strobe on its
                            // own thread.
                            if(millisUntilFinished < 14000 && !played) {
                                mp = MediaPlayer.create(mActivity,R.raw.siren);
                                mp.start();
                                played = true;
                                if(flashAvailable) {
                                    flashThread = new Thread(runner);
                                    flashThread.start();
                                }
                            }

                            // Whole seconds left: 13 999 ms shows "13"; the % 60 changes no value
                            // in a 20 s count.
                            countdownText.setText(""+millisUntilFinished/1000 % 60);
                        } else {
                            // Cancelling here also keeps onFinish from running, so the final clip
                            // never plays after a disarm or skip.
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Reached only when nothing stopped the drill: the siren is swapped for a
                        // one-off clip, and when that clip completes a looping siren takes over
                        // until a code match, Skip or onDestroy releases it.
                        if(timerContinue) {

                            mp.stop();
                            mp.release();
                            mp = MediaPlayer.create(mActivity, R.raw.emma);
                            mp.start();
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // The callback parameter mp shadows the field, so the field is
                                    // named through DisarmTestActivity.this. The finished clip is
                                    // released before the siren takes its place.
                                    mp.release();
                                    DisarmTestActivity.this.mp = MediaPlayer.create(mActivity, R.raw.siren);
                                    DisarmTestActivity.this.mp.setLooping(true);
                                    DisarmTestActivity.this.mp.start();
                                }
                            });
                            countdownText.setText("0");
                        }
                    }
                }.start();
                // Started at about the same moment as the 20 s countdown, so the wheel fills as
                // the count reaches zero.
                Thread thread = new Thread(progressRunnable);
                thread.start();
            }
        }.start();
    }

    /**
     * Releasing Back toggles the soft keyboard, and the event is still passed on to the
     * superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * With this empty, Back never closes the screen; it closes through Skip or through the Done
     * button after a code matches.
     */
    @Override
    public void onBackPressed() {
        // don't allow to go back while disarming
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        // Volume keys are consumed so the maximum volume set in onCreate can't be lowered;
        // pressing Back also toggles the keyboard here.
        return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? true :
                (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? true :
                        super.onKeyDown(keyCode, event);
    }

    /**
     * The dialog can't be cancelled, so only Done closes it; Done opens the test-done screen
     * during onboarding and then finishes this activity.
     */
    private void successDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Disarmed")
                .setMessage("You have successfully disarmed the alarm.\n\nYou will now receive a test call back from our Response Verification Center.")
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(registering) {
                            // Navigate to the test done activity
                            Intent intent = new Intent(mActivity, TestDoneActivity.class);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                        finish();
                        timerContinue = false;

                    }
                })
                .show();
    }
    /**
     * Same flow as successDialog, with the distress-alarm message.
     */
    private void successSecretDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Disarmed")
                .setMessage("You have successfully triggered the distress alarm.\n\nYou will now receive a test call back from our Response Verification Center.")
                .setCancelable(false)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(registering) {
                            // Navigate to the test done activity
                            Intent intent = new Intent(mActivity, TestDoneActivity.class);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                        finish();
                        timerContinue = false;


                    }
                })
                .show();
    }

    /**
     * Sends a GET to the member's simulation path, built from the base API URL and the stored
     * member id with the auth token header; the response and any error are only logged.
     */
    private void simulationCall() {
        // Ask the server for a test call back for this member
        JsonObjectRequest simulationRequest = new JsonObjectRequest(Request.Method.GET, LifeLineEnterpriseApp.API_URL+"member/"+settings.getString("member_id","")+"/simulation", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", response.toString());
            }
        }, new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError response) {
                Log.d("Error.Response", "" + response.toString());
            }
        }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }
        };
        // Queueing returns at once; the listeners run later, when the request completes.
        LifeLineEnterpriseApp.get().getRequestQueue().add(simulationRequest);
    }
    /**
     * Ends the countdown, releases the player, stops the strobe and unregisters the call-state
     * listener, whichever way the screen was closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timerContinue = false;
        // Every other release path nulls mp or puts a new player in it, so this check keeps a
        // released player from being released a second time.
        if(mp != null) {
            mp.release();
        }
        runner.requestStop = true;
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        }
    }
}
