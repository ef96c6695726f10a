/*
 * Collects a new member's name, email, phone, carrier and optional profile photo, or, when the
 * "edit" extra is set, lets an existing member change contact details; every value is kept in one
 * private SharedPreferences file that later steps read. onCreate wires up the form and the
 * register button. The button's handler validates input, commits the fields, then calls either
 * updateUserInfo in edit mode or checkExisting otherwise. checkExisting asks the server whether
 * the email and phone already belong to a member: a match copies that member's profile into
 * preferences, while a "user does not exist" reply chains into createUser. Both paths end on the
 * disarm-code screen when the SIM supplied the phone number, or on the verify screen otherwise.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.obrodor.lifelineEDU.adapter.SpinnerAdapter;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    /**
     * Static so finishActivity can close the screen from other classes; it holds whichever
     * instance ran onCreate last, and it is also the Context used by the listeners and request
     * callbacks.
     */
    static Activity mActivity;
    EditText fullNameET;
    EditText emailET;
    EditText phoneNumberET;
    Spinner mobileCarrierSpinner;
    EditText address;
    EditText city;
    Spinner stateSpinner;
    ArrayList<String> stateList;
    EditText zip;
    EditText organizationET;
    Button registerButton;
    /**
     * One preferences file shared with the rest of the flow; the single editor is reused for every
     * commit in this class, so anything put but not yet committed would be written by the next
     * commit.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    TextView tosAgreementLink;
    TextView alreadyUser;
    ImageView profileImage;
    TextView chooseImage;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from an organization pick.
     */
    private final int REQUEST_CHOOSE_IMAGE = 1001;
    private final int REQUEST_ORGANIZATION = 1002;
    /**
     * Base64 JPEG of a photo picked during this visit; the empty string means no photo was picked,
     * which in edit mode keeps the stored photo and leaves the photo out of the update.
     */
    String base64 = "";
    /**
     * Entry 0 is always the "Mobile Carrier" placeholder, so real carriers start at spinner
     * position 1.
     */
    ArrayList<String> mobileCarrierList = new ArrayList<>();
    Thread thread;
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mActivity = this;
        Localytics.tagScreen("Registration Start");
        TagManager tm = TagManager.getInstance(this);
        DataLayer dl = tm.getDataLayer();
        dl.pushEvent("openScreen", DataLayer.mapOf("screenName", "register start"));

        settings = this.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
        editor = settings.edit();

        setTitle("Register");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fullNameET = (EditText) findViewById(R.id.full_name_edit_text);
        emailET = (EditText) findViewById(R.id.email_address_edittext);
        phoneNumberET = (EditText) findViewById(R.id.phone_number_edittext);
        mobileCarrierSpinner = (Spinner) findViewById(R.id.mobile_carrier_spinner);
        organizationET = (EditText) findViewById(R.id.organizations);
        // Not focusable, so a tap goes to the click listener that opens the organization list
        // instead of raising a keyboard; non-enterprise builds hide the field and fix
        // organization_id at "1", the same default that checkExisting and createUser fall back to.
        organizationET.setFocusable(false);
        if (LifeLineEnterpriseApp.enterprise) {
            organizationET.setVisibility(View.VISIBLE);
        } else {
            organizationET.setVisibility(View.GONE);
            editor.putString("organization_id", "1");
            editor.commit();
        }
        chooseImage = (TextView) findViewById(R.id.title);
        // A throwaway EditText supplies the theme's default hint color, so the choose-image label
        // looks like the form's other hints.
        EditText tempEditText = new EditText(mActivity);
        chooseImage.setTextColor(tempEditText.getHintTextColors().getDefaultColor());
        profileImage = (ImageView) findViewById(R.id.profile_image);
        stateSpinner = (Spinner) findViewById(R.id.state_spinner);
        address = (EditText) findViewById(R.id.address);
        city = (EditText) findViewById(R.id.city);
        zip = (EditText) findViewById(R.id.zip);

        // Both the label and the image open the system gallery; the pick comes back to
        // onActivityResult under REQUEST_CHOOSE_IMAGE.
        chooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent choosePictureIntent = new Intent(
                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(choosePictureIntent, REQUEST_CHOOSE_IMAGE);
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent choosePictureIntent = new Intent(
                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(choosePictureIntent, REQUEST_CHOOSE_IMAGE);
            }
        });

        organizationET.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, OrganizationsActivity.class);
                startActivityForResult(intent, REQUEST_ORGANIZATION);
            }
        });

        // When the SIM reports its own number, the phone field is filled and locked, and
        // phoneIncluded later lets registration skip the code check. A leading 1 is dropped, so
        // 15551234567 becomes 5551234567 and passes the ten-digit rule and the no-leading-1 rule
        // in the register handler.
        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String mPhoneNumber = tMgr.getLine1Number();
        if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
            if (mPhoneNumber.startsWith("1")) {
                mPhoneNumber = mPhoneNumber.substring(1);
            }
            phoneNumberET.setText(mPhoneNumber);
            phoneNumberET.setEnabled(false);
            phoneIncluded = true;
        } else {
            phoneNumberET.setEnabled(true);
            phoneIncluded = false;
        }

        // Carriers come from the comma list in LifeLineEnterpriseApp.CARRIERS; when that is null,
        // a built-in list is stored there first, so later readers see the same list. An empty
        // CARRIERS string yields no tokens and leaves only the placeholder.
        mobileCarrierList.add("Mobile Carrier");
        if (LifeLineEnterpriseApp.CARRIERS != null) {
            StringTokenizer st = new StringTokenizer(LifeLineEnterpriseApp.CARRIERS, ",");
            while (st.hasMoreTokens()) {
                mobileCarrierList.add(st.nextToken());
            }
        } else {
            LifeLineEnterpriseApp.CARRIERS = "AT&T,Cellcom,Cincinnati Wireless,Cricket Wireless,C Spire Wireless," +
                    "Ntelos,Sprint,T-Mobile,U.S. Cellular,Verizon,Wireless Lifestyle,Virgin Mobile," +
                    "Consumer Cellular,Boost Mobile,Other";
            for (String carrier : LifeLineEnterpriseApp.CARRIERS.split(","))
                mobileCarrierList.add(carrier);
        }
        SpinnerAdapter adapter = new SpinnerAdapter(this, mobileCarrierList);
        mobileCarrierSpinner.setAdapter(adapter);

        registerButton = (Button) findViewById(R.id.register_button);

        tosAgreementLink = (TextView) findViewById(R.id.terms_of_service_text);
        SpannableString sa = new SpannableString("By registering, you agree to our Terms of Service.");
        // The last 17 characters are "Terms of Service.", so the underline, color and click spans
        // cover just that phrase; changing the end of the sentence means changing the 17 in all
        // three calls.
        sa.setSpan(new UnderlineSpan(), sa.length() - 17, sa.length(), 0);
        sa.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.llr_primary_button_blue)), sa.length() - 17, sa.length(), 0);
        sa.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mActivity, TermsOfServiceActivity.class);
                startActivity(intent);
            }
        }, sa.length() - 17, sa.length(), 0);
        tosAgreementLink.setText(sa);
        // Without LinkMovementMethod the ClickableSpan would still be drawn but taps on it would
        // be ignored.
        tosAgreementLink.setMovementMethod(LinkMovementMethod.getInstance());

        alreadyUser = (TextView) findViewById(R.id.already_user);
        SpannableString ss = new SpannableString("I'm already a user!");
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        alreadyUser.setText(ss);

        // Alpha runs from 0.4 to 1.0 over one second and reverses forever, so the already-a-user
        // link pulses for as long as the screen is shown.
        Animation anim = new AlphaAnimation(0.4f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        alreadyUser.startAnimation(anim);

        // for update page only
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("edit", false)) {
            // Edit mode refills the form from preferences, shows the stored photo, hides the
            // signup-only links and makes address, city, zip and state visible.
            dl.pushEvent("openScreen", DataLayer.mapOf("screenName", "update contact info"));
            if (!settings.getString("base64", "").equals("")) {
                Bitmap profile = LifeLineEnterpriseApp.getCircleBitmap(decodeBase64(settings.getString("base64", "")));
                profileImage.setImageBitmap(profile);
                profileImage.setVisibility(View.VISIBLE);
                chooseImage.setVisibility(View.INVISIBLE);
            }
            setTitle("Contact Info");
            fullNameET.setText(settings.getString("name", ""));
            emailET.setText(settings.getString("email", ""));
            phoneNumberET.setText(settings.getString("phone", ""));
            // The phone is shown but locked, so the phone saved on submit is always the stored
            // one.
            phoneNumberET.setEnabled(false);
            registerButton.setText("Save Changes");
            tosAgreementLink.setVisibility(View.INVISIBLE);
            alreadyUser.setVisibility(View.INVISIBLE);

            organizationET.setText(settings.getString("organization", ""));
            // The organization is shown read-only, and the register handler skips its organization
            // check in edit mode.
            organizationET.setEnabled(false);
            organizationET.setClickable(false);
            address.setVisibility(View.VISIBLE);
            // Fields copied from a server reply in checkExisting can hold the text "null", because
            // org.json's getString turns a JSON null into that word; such values are skipped so
            // the box stays empty.
            if (!settings.getString("address", "").equals("null")) {
                address.setText(settings.getString("address", ""));
            }
            city.setVisibility(View.VISIBLE);
            if (!settings.getString("city", "").equals("null")) {
                city.setText(settings.getString("city", ""));
            }
            zip.setVisibility(View.VISIBLE);
            if (!settings.getString("zip", "").equals("null")) {
                zip.setText(settings.getString("zip", ""));
            }
            stateSpinner.setVisibility(View.VISIBLE);
            mobileCarrierSpinner.setVisibility(View.VISIBLE);
            // stateList exists only in edit mode, and the register handler reads it only then;
            // outside edit mode the saved state is always empty.
            String[] sList = getResources().getStringArray(R.array.states);
            stateList = new ArrayList<>(Arrays.asList(sList));
            SpinnerAdapter stateAdapter = new SpinnerAdapter(mActivity, stateList);
            stateSpinner.setAdapter(stateAdapter);
            // Selections are restored by matching the stored text against each entry; when nothing
            // matches, the spinner stays at position 0, the placeholder.
            for (int k = 0; k < mobileCarrierList.size(); k++) {
                if (mobileCarrierList.get(k).equals(settings.getString("mobileCarrier", ""))) {
                    mobileCarrierSpinner.setSelection(k);
                    break;
                }
            }
            for (int k = 0; k < stateList.size(); k++) {
                if (stateList.get(k).equals(settings.getString("state", ""))) {
                    stateSpinner.setSelection(k);
                    break;
                }
            }
        }

        alreadyUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ReRegisterActivity.class);
                startActivity(intent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation stops at the first failing rule and marks only that field, so the
                // user fixes one error per tap.
                String fullName = fullNameET.getText().toString();
                String email = emailET.getText().toString();
                String phone = phoneNumberET.getText().toString();
                String address = RegisterActivity.this.address.getText().toString();
                String city = RegisterActivity.this.city.getText().toString();
                String zip = RegisterActivity.this.zip.getText().toString();
                String state = "";
                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("edit", false)) {
                    state = stateList.get(stateSpinner.getSelectedItemPosition());
                    // Position 0 of the states list counts as no choice and is saved as an empty
                    // string.
                    if (stateSpinner.getSelectedItemPosition() == 0) {
                        state = "";
                    }
                }

                if (fullName.equals("")) {
                    fullNameET.setError("Required");
                } else if (fullName.split(" ").length < 2) {
                    fullNameET.setError("First and Last Name Required");
                } else if (email.equals("")) {
                    emailET.setError("Required");
                } else if (!isEmailValid(email)) {
                    emailET.setError("Invalid Email");
                } else if (phone.length() < 10) {
                    phoneNumberET.setError("Please input a valid phone number.");
                } else if (phone.startsWith("0") || phone.startsWith("1")) {
                    phoneNumberET.setError("Please input a phone number that does not start with 0 or 1.");
                } else {
                    // getSelectedItemPosition can return -1 when nothing is selected, so it is
                    // clamped to 0 before indexing. Position 0, the placeholder, is stored as an
                    // empty carrier unless the list holds nothing else.
                    int carrierIndex = mobileCarrierSpinner.getSelectedItemPosition();
                    if (carrierIndex < 0) {
                        carrierIndex = 0;
                    }
                    String mobileCarrier = mobileCarrierList.get(carrierIndex);
                    if (carrierIndex == 0 && mobileCarrierList.size() > 1) {
                        mobileCarrier = "";
                    }

                    // A registration in an enterprise build needs an organization picked through
                    // OrganizationsActivity; edit mode skips this check.
                    if (!getIntent().getBooleanExtra("edit", false) && LifeLineEnterpriseApp.enterprise && organizationET.getText().toString().equals("")) {
                        organizationET.setError("Please Choose Organization");
                    } else {
                        // Everything is committed before any request is made, because
                        // checkExisting and createUser read email, phone, carrier and photo back
                        // from preferences, not from the form.
                        editor.putString("name", fullName);
                        editor.putString("email", email);
                        editor.putString("phone", phone);
                        editor.putString("mobileCarrier", mobileCarrier);
                        editor.putString("address", address);
                        editor.putString("city", city);
                        editor.putString("state", state);
                        editor.putString("zip", zip);
                        // While editing, the progress stays, and so does the stored photo unless a new one was chosen.
                        if (!getIntent().getBooleanExtra("edit", false) || !base64.equals("")) {
                            editor.putString("base64", base64);
                        }
                        editor.putString("organization", organizationET.getText().toString());
                        // Only new registrations set their progress to "Register"; createUser
                        // sends this value as registration_step.
                        if (!getIntent().getBooleanExtra("edit", false)) {
                            editor.putString("registration_progress", "Register");
                        }
                        editor.commit();

                        // Three cases: extras with edit true go to updateUserInfo; extras without
                        // it, or no extras at all, log the onboarding event and start the
                        // existing-member check.
                        if (getIntent().getExtras() != null) {
                            if (!getIntent().getExtras().getBoolean("edit", false)) {
                                TagManager tm = TagManager.getInstance(mActivity);
                                DataLayer dl = tm.getDataLayer();
                                dl.pushEvent("interaction", DataLayer.mapOf("eCategory", "onboarding",
                                        "eAction", "registration start"));
                                checkExisting();
                            } else {
                                updateUserInfo(fullName, email, mobileCarrier, address, city, state, zip);
                            }
                        } else {
                            checkExisting();
                            TagManager tm = TagManager.getInstance(mActivity);
                            DataLayer dl = tm.getDataLayer();
                            dl.pushEvent("interaction", DataLayer.mapOf("eCategory", "onboarding", "eAction", "registration start"));
                        }
                    }
                }
            }
        });
    }

    // method to check email format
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
     * Lets other classes close the registration screen; it does nothing if onCreate never ran.
     */
    public static void finishActivity() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Sends the edited profile as a PUT to member/<member_id> with the auth token header. The body
     * also carries _method put, device details and registration_step, which falls back to "Done"
     * when no progress was ever stored. The photo is added only when one was picked on this visit.
     * Both callbacks close the progress dialog; the screen finishes only when the reply has an id,
     * and otherwise it stays open with no message.
     */
    private void updateUserInfo(String name, String email, String carrier, String address, String city, String state, String zip) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("_method", "put");
            jObject.put("name", name);
            jObject.put("email", email);
            jObject.put("address", address);
            jObject.put("city", city);
            jObject.put("state", state);
            jObject.put("zip", zip);
            jObject.put("carrier", carrier);
            jObject.put("model", LifeLineEnterpriseApp.get().getDeviceModel());
            jObject.put("build_number", LifeLineEnterpriseApp.get().getBuildVersion());
            jObject.put("version", LifeLineEnterpriseApp.get().getAndroidVersion());
            jObject.put("registration_step", settings.getString("registration_progress", "Done"));
            if (!base64.equals("")) {
                jObject.put("base64", base64);
            }
        } catch (JSONException e) {
            // A JSONException here is only logged, and the request goes out with whatever fields
            // were already put.
            Log.e("JSONException", e.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,
                LifeLineEnterpriseApp.API_URL + "member/" + settings.getString("member_id", ""),
                jObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                LifeLineEnterpriseApp.get().dismissProgressDialog();

                Log.d("response", response.toString());
                if (response.has("id")) {
                    Crouton.makeText(mActivity, "Profile Changes Saved!", Style.CONFIRM).show();
                    finish();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError response) {
                LifeLineEnterpriseApp.get().dismissProgressDialog();
                Log.d("Error.Response", "" + response.toString());
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }

        };
        // The dialog is shown on mActivity and closed by whichever callback runs.
        LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Updating Info...");
        LifeLineEnterpriseApp.get().getRequestQueue().add(request);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks do nothing. A gallery pick is turned into a file path through the
        // MediaStore DATA column; a result with no URI, no row or no such column goes to the alert
        // branch.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_IMAGE) {
                Uri imageURI = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = imageURI == null ? null : getContentResolver().query(imageURI,
                        filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    // The decoded image is cropped to a circle for display only; the copy that is
                    // stored and uploaded is the compressed bitmap, encoded as base64.
                    Bitmap image = LifeLineEnterpriseApp.decodeFile(picturePath);
                    profileImage.setImageBitmap(LifeLineEnterpriseApp.getCircleBitmap(image));
                    base64 = encodeTobase64(LifeLineEnterpriseApp.compressBitmap(image));
                    profileImage.setVisibility(View.VISIBLE);
                    chooseImage.setVisibility(View.INVISIBLE);
                } else {
                    if (cursor != null)
                        cursor.close();
                    Crouton.makeText(mActivity, "Error uploading picture. Please use default gallery.", Style.ALERT).show();
                }
            } else if (requestCode == REQUEST_ORGANIZATION) {
                // OrganizationsActivity returns a display name, which is all this method puts in
                // the field.
                String orgName = data.getStringExtra("organization_name");
                organizationET.setText(orgName);
            }
        }
    }

    /**
     * True when the SIM supplied the phone number; such members skip the verification screen, and
     * createUser marks them verified.
     */
    boolean phoneIncluded;

    /**
     * Posts the saved email, phone and organization_id to member/existing. It must run after the
     * register handler commits, because it reads those values from preferences.
     */
    private void checkExisting() {
        Localytics.tagEvent("Register Submitted");
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("email", settings.getString("email", ""));
            jObject.put("phone", settings.getString("phone", ""));
            jObject.put("organization_id", settings.getString("organization_id", "1"));
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                LifeLineEnterpriseApp.API_URL + "member/existing",
                jObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // An id means the member already exists: their server profile overwrites local
                    // preferences and registration_new is set to false. Any missing field makes
                    // getString throw, which lands in the catch below and shows the server-error
                    // message.
                    if (response.has("id")) {//existing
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
                        editor.putString("address", response.getString("address"));
                        editor.putString("city", response.getString("city"));
                        editor.putString("state", response.getString("state"));
                        editor.putString("zip", response.getString("zip"));
                        editor.putString("expiration_date", response.getString("expiration_date"));
                        editor.putBoolean("registration_new", false);
                        editor.commit();

                        LifeLineEnterpriseApp.get().dismissProgressDialog();
                        // Either way the dialog is already closed before the next screen opens.
                        if (phoneIncluded) {
                            Localytics.tagEvent("Verify Success");
                            editor.putString("registration_progress", "Set Disarm");
                            editor.putString("verified", "1");
                            editor.commit();
                            Intent intent = new Intent(mActivity, DisarmCreateActivity.class);
                            startActivity(intent);
                        } else {
                            editor.putString("registration_progress", "Verify").commit();
                            Intent intent = new Intent(mActivity, VerifyActivity.class);
                            startActivity(intent);
                        }
                    } else if (response.has("response")) {
                        if (response.getString("response").equals("user does not exist")) {
                            createUser();
                        } else {
                            LifeLineEnterpriseApp.get().dismissProgressDialog();
                            Crouton.showText(mActivity, "Invalid phone and email combination. Phone number already in use.", Style.ALERT);
                        }
                    }

                } catch (JSONException e) {
                    Log.e("JSONException", e.toString());
                    LifeLineEnterpriseApp.get().dismissProgressDialog();
                    Crouton.showText(mActivity, "There was an error during registration. The server may be down, please try again later.", Style.ALERT);
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError response) {
                LifeLineEnterpriseApp.get().dismissProgressDialog();
                Log.d("Error.Response", response.toString());
                Crouton.showText(mActivity, "There was an error during registration. The server may be down, please try again later.", Style.ALERT);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }


        };
        // A ten-second timeout, one retry and a backoff multiplier of 1.0, so the retry also waits
        // ten seconds before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        LifeLineEnterpriseApp.get().setProgressDialog(mActivity, "Checking existing...");
        LifeLineEnterpriseApp.get().getRequestQueue().add(request);

    }

    /**
     * Creates the member from the values committed by the register handler, plus any promoCode
     * stored earlier. The reply's expiration_date is an object whose date field is saved, and
     * registration_new becomes true. As in checkExisting, a SIM-supplied phone sends verified "1"
     * and goes straight to disarm-code setup; otherwise the verify screen follows.
     */
    private void createUser() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("name", settings.getString("name", ""));
            jObject.put("organization_id", settings.getString("organization_id", "1"));
            jObject.put("email", settings.getString("email", ""));
            jObject.put("phone", settings.getString("phone", ""));
            jObject.put("carrier", settings.getString("mobileCarrier", ""));
            jObject.put("code", settings.getString("promoCode", ""));
            jObject.put("model", LifeLineEnterpriseApp.get().getDeviceModel());
            jObject.put("build_number", LifeLineEnterpriseApp.get().getBuildVersion());
            jObject.put("version", LifeLineEnterpriseApp.get().getAndroidVersion());
            jObject.put("registration_step", settings.getString("registration_progress", "Done"));
            if (phoneIncluded) {
                jObject.put("verified", "1");
            }
            if (!settings.getString("base64", "").equals("")) {
                jObject.put("base64", settings.getString("base64", ""));
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, LifeLineEnterpriseApp.API_URL +
                "member",
                jObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Closes the dialog that checkExisting left open.
                LifeLineEnterpriseApp.get().dismissProgressDialog();
                try {
                    if (response.has("id")) {
                        editor.putString("verification_code", response.getString("verification_code"));
                        editor.putString("member_id", response.getString("id"));
                        editor.putString("member_type", "Enterprise");
                        JSONObject expDateObj = response.getJSONObject("expiration_date");
                        editor.putString("expiration_date", expDateObj.getString("date"));
                        editor.putBoolean("registration_new", true);
                        editor.commit();
                        Log.d("member_id", response.getString("id"));
                        if (phoneIncluded) {
                            Localytics.tagEvent("Verify Success");
                            editor.putString("registration_progress", "Set Disarm").commit();
                            editor.putString("verified", "1").commit();
                            Intent intent = new Intent(mActivity, DisarmCreateActivity.class);
                            startActivity(intent);
                        } else {
                            editor.putString("registration_progress", "Verify").commit();
                            Intent intent = new Intent(mActivity, VerifyActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        // A reply without an id is read as the phone number already being in use.
                        Crouton.showText(mActivity, "Phone number already in use.", Style.ALERT);
                    }
                } catch (JSONException e) {
                    // A malformed success reply is only logged; the dialog is already closed and
                    // no screen opens.
                    Log.e("JSONException", e.toString());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError response) {
                LifeLineEnterpriseApp.get().dismissProgressDialog();
                Crouton.showText(mActivity, "There was an error during registration. The server may be down, please try again later.", Style.ALERT);
                Log.d("Error.Response", response.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }
        };
        LifeLineEnterpriseApp.get().getRequestQueue().add(request);
    }

    /** The profile photo as base64 JPEG text, as stored and sent to the server. */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 90; Base64.DEFAULT puts line breaks into the text, and decodeBase64
        // reads it back with the same flag.
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Turns stored base64 text back into a bitmap for the edit screen's profile picture;
     * BitmapFactory returns null when the bytes are not an image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
