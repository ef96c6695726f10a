/*
 * Shows one report passed in through intent extras, with its type icon and title, time, address,
 * message, reporter and optional photo, and lets the user verify it once. All content comes from
 * the extras, and the fields keep their defaults when the intent has none. Verifying checks and
 * updates the shared in-memory list MainActivity.verifiedListOfIds, sends a GET to the report's
 * verify endpoint through the app's Volley queue and closes the screen without waiting; a failed
 * request removes the id from the list again. Views and verifications are logged to Localytics and
 * Tag Manager by report type.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.obrodor.lifelineEDU.lazyloader.ImageLoader;
import com.localytics.android.Localytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportDetailsActivity extends BaseActivity {

    Activity mActivity;

    /**
     * These defaults hold only when the intent carries no extras at all; reportedBy starts as
     * "Anonymous" for that case.
     */
    String id = "";
    String type = "";
    String message = "";
    String imagePath = "";
    String dateCreatedAt = "";
    String address = "";
    String reportedBy = "Anonymous";
    String anonymous = "";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_details);
        mActivity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // When extras are present, any key missing from them leaves its field null.
            id = extras.getString("id");
            type = extras.getString("type");
            message = extras.getString("message");
            imagePath = extras.getString("imagePath");
            dateCreatedAt = extras.getString("dateCreatedAt");
            address = extras.getString("address");
            reportedBy = extras.getString("reported_by");
            anonymous = extras.getString("anonymous");
        }

        Map<String, String> values = new HashMap<String, String>();
        values.put("Type", type);

        Localytics.tagEvent("Report Viewed", values);

        TextView dateTV = (TextView) findViewById(R.id.header_date_and_time);
        TextView addressTV = (TextView) findViewById(R.id.header_address);
        ImageView imageView = (ImageView) findViewById(R.id.header_image);
        TextView messageTV = (TextView) findViewById(R.id.message_body);
        TextView reportedByTV = (TextView) findViewById(R.id.reported_by);

        // The anonymous flag "1" hides the name even when reported_by is set.
        if(anonymous.equals("1")) {
            reportedByTV.setText("Reported By: Anonymous");
        } else {
            reportedByTV.setText("Reported By: " + reportedBy);
        }

        // Incoming times are 24-hour and are shown in 12-hour form with AM/PM, so 14:05:00 appears
        // as 02:05 PM after the month and day; a value that cannot be parsed leaves the date view
        // with its layout text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd @ hh:mm aa");  

        try {
            Date date = sdf.parse(dateCreatedAt);
            dateTV.setText(sdf1.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Splits at the first comma only, so "12 Main St, Springfield, IL" shows "12 Main St"
        // above " Springfield, IL", leading space included; an address without a comma stays on
        // one line.
        String addressParts[] = address.split(",", 2);

        if (addressParts.length == 2) {
            addressTV.setText(addressParts[0] + "\n" + addressParts[1]);
        } else {
            addressTV.setText(address);
        }

        // A type other than these five keeps the layout's default icon and title and logs no Tag
        // Manager events; type strings and screen names differ, such as shady-activity and "shady
        // activity".
        if (type.equals("disturbance")) {
            imageView.setImageResource(R.drawable.ic_map_disturbance);
            setTitle("Disturbance");
            
            TagManager tagManager = TagManager.getInstance(this);
            DataLayer dataLayer = tagManager.getDataLayer();
            dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "disturbance"));
            dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "report viewed", "eLabel", "disturbance"));

        } else if (type.equals("shady-activity")) {
            imageView.setImageResource(R.drawable.ic_map_shady);
            setTitle("Shady Activity");
           
            TagManager tagManager = TagManager.getInstance(this);
            DataLayer dataLayer = tagManager.getDataLayer();
            dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "shady activity"));
            dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "report viewed", "eLabel", "shady activity"));

        } else if (type.equals("meetup")) {
            imageView.setImageResource(R.drawable.ic_map_meetup);
            setTitle("Meet Up");
        
            TagManager tagManager = TagManager.getInstance(this);
            DataLayer dataLayer = tagManager.getDataLayer();
            dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "meetup"));
            dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "report viewed", "eLabel", "meet up"));

        } else if (type.equals("repair-needed")) {
            imageView.setImageResource(R.drawable.ic_map_repair);
            setTitle("Repair Needed");
            
            TagManager tagManager = TagManager.getInstance(this);
            DataLayer dataLayer = tagManager.getDataLayer();
            dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "repair needed"));
            dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "report viewed", "eLabel", "repair needed"));

        } else if (type.equals("other")) {
            imageView.setImageResource(R.drawable.ic_map_other);
            setTitle("Other");
            
            TagManager tagManager = TagManager.getInstance(this);
            DataLayer dataLayer = tagManager.getDataLayer();
            dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "other"));
            dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", "report viewed", "eLabel", "other"));

        }

        // The photo replaces the type icon in the same ImageView, and only when a photo path is
        // given does a tap open ImageActivity.
        if (!imagePath.equals(""))
        {
            ImageLoader imageLoader = new ImageLoader(mActivity);
            imageLoader.DisplayImage(imagePath, imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ImageActivity.class);
                    intent.putExtra("image", imagePath);
                    startActivity(intent);
                }
            });
        }

        messageTV.setText(message);

        Button okButton = (Button) findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        Button verifyButton = (Button) findViewById(R.id.verify_button);

        verifyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The attempt is logged before the duplicate check, so rejected repeats are
                // counted too.
                Map<String, String> values = new HashMap<String, String>();
                values.put("Type", type);

                Localytics.tagEvent("Report Verified", values);
                
                TagManager tagManager = TagManager.getInstance(mActivity);
                DataLayer dataLayer = tagManager.getDataLayer();
                dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "reports", "eAction", 
                               "report verified", "eLabel", type));
                
                // verifiedListOfIds is static and in memory, so the once-only rule holds for the
                // life of the process and compares ids as strings.
                for(String s : MainActivity.verifiedListOfIds)
                {
                    if (s.equals(id))
                    {
                        Crouton.makeText(mActivity, "Report can only be verified once.", Style.ALERT).show();
                        return;
                    }
                }

                // The id is added before the request goes out, so a second tap is blocked while
                // the request is still pending.
                MainActivity.verifiedListOfIds.add(id);
                Crouton.makeText(mActivity, "Report verified. Thanks!", Style.CONFIRM).show();
                verifyReport(id);
                // Closes without waiting; the queued request completes after this screen is gone.
                finish();
            }

        });
    }

    // A Crouton shown as the screen finishes is never added to it and holds up the ones after it.
    @Override
    public void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();
    }

    /**
     * The parameter shadows the id field; the error listener removes this value.
     */
    private void verifyReport(String id)
    {
        // A GET with no body; a successful response is only logged.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, LifeLineEnterpriseApp.API_URL + "report/" + id + "/verify", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response)
            {
                Log.d("Response", response.toString());
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.toString());
                // Not verified after all, so a later try is allowed.
                MainActivity.verifiedListOfIds.remove(id);
            }

        }) {
            @Override  
            public HashMap<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // The same auth header the other screens send with their requests.
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }
        };

        // Returns right after queuing; the listeners run later, usually after finish has closed
        // the screen.
        LifeLineEnterpriseApp.get().getRequestQueue().add(request);
    }

}
