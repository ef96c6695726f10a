/*
 * Lets the user change the four-digit disarm PIN and, with it, the derived secret alarm code.
 * onCreate shows the stored PIN from the shared preferences file and recomputes secretCode on
 * every edit of the new-PIN field. The save button validates the input and calls updateUserInfo.
 * updateUserInfo sends both codes to the member endpoint through the Volley queue, and this screen
 * writes them to preferences only after a reply that carries an id. A progress dialog held by the
 * application object covers the request and is dismissed in both the success and error callbacks.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CodesActivity extends BaseActivity {
    Activity mActivity;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    TextView currentPasscode;
    EditText newPasscode;
    Button saveChangesButton;
    TextView howToVideoLink;
    /**
     * Code derived from the typed PIN; empty while the field holds other than exactly 4
     * characters, and null until the first edit.
     */
    String secretCode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codes);
        mActivity = this;

        DataLayer tag = TagManager.getInstance(this).getDataLayer();
        tag.pushEvent("openScreen", DataLayer.mapOf("screenName", "codes"));

        this.setTitle("Disarm PIN");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The keys disarm_code and secret_alarm_code are also written by DisarmCreateActivity in
        // this same file, so the names must stay in step.
        settings = this.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
        editor = settings.edit();
        currentPasscode = (TextView) findViewById(R.id.current_passcode_tv);
        newPasscode = (EditText) findViewById(R.id.new_passcode);
        saveChangesButton = (Button) findViewById(R.id.save_changes_button);
        howToVideoLink = (TextView) findViewById(R.id.how_to_disarm);
        // The span runs over the whole text, which is underlined, colored and made clickable;
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        SpannableString sa =  new SpannableString("How-To Video");

        sa.setSpan(new UnderlineSpan(), 0, sa.length(), 0);
        sa.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.llr_primary_button_blue)), 0, sa.length(), 0);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LifeLineEnterpriseApp.VIDEO_DISARM_LINK));
                startActivity(browserIntent);
            }
        };
        sa.setSpan(clickableSpan, 0, sa.length(), 0);
        howToVideoLink.setText(sa);
        howToVideoLink.setMovementMethod(LinkMovementMethod.getInstance());
        // GONE hides the link and also removes it from layout, so it takes no space.
        howToVideoLink.setVisibility(View.GONE);

        // Shows an empty string when no PIN has been stored yet.
        currentPasscode.setText(settings.getString("disarm_code", ""));

        newPasscode.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // the secret alarm code is the PIN plus one, zero-padded to 4 digits
                if (s.length() == 4) {
                    // Worked cases: "0041" parses to 41, plus one is 42, one zero of padding gives
                    // "0042"; "0999" gives 1000 with no padding; "9999" gives 10000, whose five
                    // digits make the loop run zero times.
                    int secretNumber = Integer.parseInt(newPasscode.getText().toString()) + 1;
                    String zeroPadding = "";
                    for(int k = 0; k < 4 - ("" + secretNumber).length(); k ++){
                        zeroPadding += "0";
                    }
                    // Only the 9999 input exceeds four digits here; it wraps to "0000" so the code
                    // stays four characters.
                    if(zeroPadding.length()+("" + secretNumber).length() > 4) {
                        secretCode = "0000";
                    } else {
                        secretCode = zeroPadding + secretNumber;
                    }
                } else {
                    // Clearing on any other length keeps a code from an earlier four-digit entry
                    // from surviving a later edit.
                    secretCode = "";
                }
            }

        });


        saveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataLayer dataLayerObj = TagManager.getInstance(mActivity).getDataLayer();
                dataLayerObj.pushEvent("interaction", DataLayer.mapOf("eCategory", "account", "eAction", "disarm code", "eLabel", "update disarm code"));
                String newDisarmCode = newPasscode.getText().toString();
                String newSecretCode = secretCode;
                // Empty input means keep the current PIN; any length other than 0 or 4 is rejected
                // before a request is made.
                if (newDisarmCode.length() > 0 && newDisarmCode.length() != 4) {
                    Crouton.makeText(mActivity, "New disarm PIN must be 4 digits long.", Style.ALERT).show();
                } else {
                    // With no new PIN, the stored pair is resent instead of blanks, so the server
                    // receives the codes the device already holds.
                    if (newDisarmCode.length() == 0) {
                        newDisarmCode = settings.getString("disarm_code", "");
                        newSecretCode = settings.getString("secret_alarm_code", "");
                    }

                    // The local copy is committed once the server has saved the codes.
                    updateUserInfo(newDisarmCode, newSecretCode);
                }


            }
        });
    }


    /**
     * Builds a JSON body with _method=put, disarm_code and the secret code under the key
     * silent_alarm_code, sends it as a PUT to member/ plus the stored member_id, and authenticates
     * with the X-Auth-Token header supplied by getHeaders.
     */
    private void updateUserInfo(String newDisarmCode, String newSecretCode) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("_method", "put");
            jObject.put("disarm_code", newDisarmCode);
            jObject.put("silent_alarm_code", newSecretCode);
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, LifeLineEnterpriseApp.API_URL + "member" + "/" + settings.getString("member_id",""),jObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        LifeLineEnterpriseApp.get().dismissProgressDialog();
                        Log.d("response", response.toString());

                        // A reply without id counts as not saved: the dialog closes but nothing is
                        // stored and the screen stays open.
                        if(response.has("id")){
                            editor.putString("disarm_code", newDisarmCode);
                            editor.putString("secret_alarm_code", newSecretCode);
                            editor.commit();
                            Crouton.makeText(mActivity, "Code Changes Saved!",Style.CONFIRM).show();
                            // Closes the screen after the confirmation, returning to the previous
                            // one.
                            finish();
                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError response) {

                        // On error preferences are left untouched, so the shown current PIN still
                        // matches what is stored.
                        LifeLineEnterpriseApp.get().dismissProgressDialog();
                        Log.d("Error.Response", ""+response.toString());
                        Crouton.makeText(mActivity, "Error communicating with server.", Style.ALERT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }
        };

        // The dialog is shown before the request is queued, so it is up before either callback
        // dismisses it.
        LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Updating Codes...");
        LifeLineEnterpriseApp.get().getRequestQueue().add(request);
    }
}
