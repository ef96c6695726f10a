/*
 * Lets a person who already has an account sign in again on this device with email and phone
 * number, plus a chosen organization in the enterprise build. onCreate fills the phone field from
 * the SIM when it can, sets up the organization picker and the terms link, and wires the register
 * button. The button checks the input, saves it to shared preferences and posts it to the
 * member/existing endpoint through the app's Volley queue. A matched member's profile is copied
 * into the same preferences, and the user moves on to disarm-code setup or to verification,
 * depending on whether the phone number came from the SIM. The static mActivity lets the anonymous
 * listeners and finishActivity reach the current screen.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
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
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReRegisterActivity extends BaseActivity {

    /**
     * One preferences file, also read by RenewalActivity for expiration_date; the single editor is
     * reused for every write, so each commit flushes whatever was put on it before.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    EditText emailET, phoneNumberET, organizationET;
    Button registerButton;
    TextView tosAgreementLink;
    Handler handler;
    Thread thread;
    /**
     * Static so finishActivity can close this screen from elsewhere; it holds the most recently
     * created instance, and the listeners below use it as their Context.
     */
    static Activity mActivity;

    /**
     * Request code that onActivityResult matches to pick up the organization chosen in
     * OrganizationsActivity.
     */
    private final int REQUEST_ORGANIZATION = 1002;
    /**
     * Set in onCreate when the SIM reported a line number; after a successful lookup it decides
     * whether SMS verification is skipped.
     */
    boolean phoneIncluded = false;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reregister);
        mActivity = this;

        Localytics.tagScreen("Already User Viewed");
        
        setTitle("Already a User?");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
        editor = settings.edit();

        emailET = (EditText) findViewById(R.id.email_address_edittext);
        phoneNumberET = (EditText) findViewById(R.id.phone_number_edittext);

        organizationET = (EditText) findViewById(R.id.organizations);
        // Not focusable, so a tap opens the picker instead of the keyboard; its text only ever
        // comes from onActivityResult.
        organizationET.setFocusable(false);

        // Non-enterprise builds hide the picker and fix organization_id to "1"; in both builds the
        // request reads organization_id from preferences at submit time, with "1" as the fallback.
        if(LifeLineEnterpriseApp.enterprise) {
            organizationET.setVisibility(View.VISIBLE);
        } else {
            organizationET.setVisibility(View.GONE);
            editor.putString("organization_id", "1");
            editor.commit();
        }

        organizationET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, OrganizationsActivity.class);
                startActivityForResult(intent, REQUEST_ORGANIZATION);
            }
        });
        
        TelephonyManager tMgr =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can be null or empty when the SIM does not expose the number; the user
        // must then type it in.
        final String mPhoneNumber = tMgr.getLine1Number();

        if (mPhoneNumber != null && !mPhoneNumber.equals(""))
        {   
            String phone = "";
            // Drop a leading country code "1"
            if( mPhoneNumber.startsWith("1") ) {
                // For example 15551234567 becomes 5551234567; a number that does not start with 1
                // is kept as it is.
                phone = mPhoneNumber.substring(1);
            } else {
                phone = mPhoneNumber;
            }

            phoneNumberET.setText(phone);
            // Locked so the submitted number is the one the device reports, which is what lets a
            // successful lookup skip verification below.
            phoneNumberET.setEnabled(false);
            phoneIncluded = true;
        } else {
            phoneNumberET.setEnabled(true);
            phoneIncluded = false;
        }
        

        registerButton = (Button) findViewById(R.id.register_button);
        tosAgreementLink = (TextView) findViewById(R.id.terms_of_service_text);
        SpannableString tosSpannable = new SpannableString("By registering, you agree to our Terms of Service.");
        // 17 is the length of "Terms of Service." at the end of the sentence, so all three spans
        // cover just that phrase; changing the wording means changing this offset.
        tosSpannable.setSpan(new UnderlineSpan(), tosSpannable.length() - 17, tosSpannable.length(), 0);
        tosSpannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.llr_primary_button_blue)),
                tosSpannable.length() - 17, tosSpannable.length(), 0);
        tosSpannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mActivity, TermsOfServiceActivity.class);
                    startActivity(intent);
            }
        }, tosSpannable.length() - 17, tosSpannable.length(), 0);
        tosAgreementLink.setText(tosSpannable);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        tosAgreementLink.setMovementMethod(LinkMovementMethod.getInstance());


        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailET = (EditText) findViewById(R.id.email_address_edittext);
                phoneNumberET = (EditText) findViewById(R.id.phone_number_edittext);
                                                
                String email = emailET.getText().toString();
                final String phone = phoneNumberET.getText().toString();
                
                // Checks run in field order and stop at the first failure, so only one error mark
                // shows at a time.
                if(email.equals("")) {
                    emailET.setError("Required");
                    return;
                }
                if(!isEmailValid(email)) {
                    emailET.setError("Invalid Email");
                    return;
                }
                if(phone.equals("")) {
                    phoneNumberET.setError("Required");
                    return;
                }
                // The organization is only required when the picker is visible.
                if(LifeLineEnterpriseApp.enterprise) {
                    if(organizationET.getText().toString().equals("")) {
                        organizationET.setError("Please Choose Organization");
                        return;
                    }
                }
                

                // Typed values are saved before the request, so they remain stored even if the
                // server call fails.
                editor.putString("email", email);
                editor.putString("phone", phone);
                editor.putString("organization",organizationET.getText().toString());
                editor.putString("registration_progress", "Already a User");
                editor.commit();

                Localytics.tagEvent("Already User Submitted");

                TagManager tagManager = TagManager.getInstance(mActivity);
                DataLayer dataLayer = tagManager.getDataLayer();
                dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "onboarding", "eAction", "already user submitted "));

                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("email", email);
                    jObject.put("phone", phone);
                    // The id comes from preferences, not from the organization field, which holds
                    // only the chosen display name.
                    jObject.put("organization_id", settings.getString("organization_id", "1"));
                } catch (JSONException e1) {
                    Log.e("JSONException", e1.toString());
                }

                // Volley sends jObject as the JSON body and calls exactly one of the two listeners
                // on the main thread.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, LifeLineEnterpriseApp.API_URL + "member/existing", jObject,
                        new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The dialog opened before queuing is closed first, whatever the body
                            // contains.
                            LifeLineEnterpriseApp.get().dismissProgressDialog();

                            // A body with an id is a matched member; every field is read with
                            // getString, so a missing key throws, lands in the catch below and
                            // skips navigation.
                            if(response.has("id")) {
                                editor.putString("member_id", response.getString("id"));
                                editor.putString("organization_id", response.getString("organization_id"));
                                editor.putString("member_type", "enterprise");
                                editor.putString("name", response.getString("name"));
                                editor.putString("email", response.getString("email"));
                                editor.putString("phone", response.getString("phone"));
                                editor.putString("height", response.getString("height"));
                                editor.putString("weight", response.getString("weight"));
                                editor.putString("ethnicity", response.getString("ethnicity"));
                                editor.putString("birthday", response.getString("birthday"));
                                editor.putString("mobileCarrier", response.getString("carrier"));
                                editor.putString("eye_color", response.getString("eye_color"));
                                editor.putString("hair_color", response.getString("hair_color"));
                                editor.putString("gender", response.getString("gender"));
                                editor.putString("disarm_code", response.getString("disarm_code"));
                                editor.putString("secret_alarm_code", response.getString("silent_alarm_code"));
                                editor.putString("verification_code", response.getString("verification_code"));
                                editor.putString("address",response.getString("address"));
                                editor.putString("city",response.getString("city"));
                                editor.putString("state",response.getString("state"));
                                editor.putString("zip",response.getString("zip"));
                                editor.putString("expiration_date", response.getString("expiration_date"));
                                // Marks the account as an existing one rather than a newly created
                                // one.
                                editor.putBoolean("registration_new", false);
                                editor.commit();
                                
                                
                                // A number read from the SIM counts as already verified, so the
                                // verification screen is skipped.
                                if(phoneIncluded) {
                                    Localytics.tagEvent("Verify Success");

                                    editor.putString("registration_progress", "Set Disarm");
                                    editor.putString("verified", "1").commit();

                                    Intent intent = new Intent(mActivity, DisarmCreateActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mActivity, VerifyActivity.class);
                                    editor.putString("registration_progress", "Verify").commit();
                                    startActivity(intent);
                                }

                            } else if(response.has("response")) {
                                // Any response text other than exactly "user does not exist" is
                                // reported as a wrong email and phone pairing.
                                if(response.getString("response").equals("user does not exist")) {
                                    Crouton.showText(mActivity, "User does not exist.", Style.ALERT);
                                } else {
                                    Crouton.showText(mActivity, "Invalid phone and email combination.", Style.ALERT);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("JSONException", e.toString());
                            Crouton.showText(mActivity, "Error communicating with server.", Style.ALERT);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LifeLineEnterpriseApp.get().dismissProgressDialog();
                        Log.d("Error.Response", error.toString());
                        Crouton.showText(mActivity, "Error communicating with server.", Style.ALERT);
                    }
                })  {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                        return params;
                    }
                };

                // 10-second timeout per attempt, with Volley's default retry count and backoff
                // multiplier.
                request.setRetryPolicy(new DefaultRetryPolicy( 10000, 
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // The dialog is shown before the request is queued; both listeners dismiss it.
                LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Verifying account...");
                LifeLineEnterpriseApp.get().getRequestQueue().add(request);
            }
            
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Crouton.cancelAllCroutons();
    }
    
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Does nothing when no instance has been created yet.
     */
    public static void finishActivity() {
        if(mActivity != null) {
            mActivity.finish();
        }
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // The picker returns only a display name here; a cancelled picker leaves the field
            // unchanged.
            if (requestCode == REQUEST_ORGANIZATION) {

                final String organization = data.getStringExtra("organization_name");
                organizationET.setText(organization);

            }
        }
    }

}
