/*
 * Shows how many days remain on the subscription, using the expiration_date saved in shared
 * preferences, and sends the user to the store listing through a renew button. onCreate logs the
 * screen to Tag Manager and parses the stored date, then setInfoText parses it again on its own
 * and builds the message with the day count highlighted.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RenewalActivity extends BaseActivity {
    
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    
    Activity mActivity;    
    Button renewButton;  
    TextView infoText;
    /**
     * This pattern must match the format in which expiration_date is stored; hh is the 12-hour
     * field.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    Date expirationDate;
    String newDate, price;
    
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renewal);
        mActivity = this;
        
        TagManager tagManager = TagManager.getInstance(this);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("openScreen", DataLayer.mapOf("screenName", "renewal"));
        dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "ux", "eAction", "nav click", "eLabel", "renewal"));
        
        setTitle("Renew Subscription");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        infoText = (TextView) findViewById(R.id.info_text);
        renewButton = (Button) findViewById(R.id.renew_button);        
        settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", MODE_PRIVATE);
        editor = settings.edit();
        
        // A failed parse here only prints the stack trace; setInfoText does not depend on this
        // result.
        try{
            String expDate = settings.getString("expiration_date", "");
            expirationDate = sdf.parse(expDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }        
        
        setInfoText();
        
        renewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_VIEW on a web address lets the system choose which app opens the store
                // page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obrodor.lifeline&hl=en"));
                startActivity(intent);
            }
        });
    }
    
    private void setInfoText() {
        String expDate = settings.getString("expiration_date", "");
        Date currentDate = new Date();       

        String start = "There are currently ";
        String end = " left on your monthly subscription.";
        
        try{
            expirationDate = sdf.parse(expDate);
            
            // Both times become whole days since the epoch by integer division by the milliseconds
            // in a day, so the time of day is dropped: 20005 and 20000 give 5 days.
            long expireDays = expirationDate.getTime()/86400000; 
            long currentDays = currentDate.getTime()/86400000;
            
            int daysLeft = (int) (expireDays - currentDays);
            
            // An expired subscription shows 0 instead of a negative count.
            if (daysLeft < 0) {
                daysLeft = 0;
            }
            String middle = daysLeft + " Days";
            
            SpannableString ss = new SpannableString(start + middle + end);
            // Only the "N Days" part is colored, from the end of start to the end of middle.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.llr_background_action_bar_blue)), start.length(), start.length() + middle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            infoText.setText(ss);
            
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
