/*
 * Builds the help menu: four fixed entries, followed by the app's version name when the package
 * info can be read. Opening the screen pushes a screen-view event and a navigation interaction to
 * the Tag Manager data layer. Tapping an entry tags a Localytics "Help Viewed" event naming the
 * page and opens the matching screen; the version row opens nothing.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.R;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends BaseActivity {

    Activity mActivity;
    ListView helpListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mActivity = this;

        TagManager tagManager = TagManager.getInstance(this);
        tagManager.getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "help"));

        tagManager.getDataLayer().pushEvent("interaction", DataLayer.mapOf(
                "eCategory", "ux",
                "eAction", "nav click",
                "eLabel", "help"));

        setTitle("Help");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        helpListView = (ListView) findViewById(R.id.help_list);

        // The entry order must match the switch cases below: position 0 is support request, 1 is
        // FAQ, 2 is how-to videos and 3 is terms of service.
        ArrayList<String> helpList = new ArrayList<>();
        helpList.add("Support Request");
        helpList.add("FAQ");
        helpList.add("How To Videos");
        helpList.add("Terms of Service");

        String version = "";
        try {
            // Flag 0 asks only for the basic package info; on NameNotFoundException the version
            // row is left out and the list keeps just its four rows.
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            version = pInfo.versionName;  //Version Name
            helpList.add("Version "+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The three-argument ArrayAdapter needs the item layout to be a single TextView, which
        // shows each string.
        ArrayAdapter<String> helpAdapter = new ArrayAdapter<>(mActivity, R.layout.account_list_view_item, helpList);
        helpListView.setAdapter(helpAdapter);
        helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 4, the version row, matches no case, so tapping it does nothing.
                switch(position) {
                    case 0:
                        // Each branch tags its event before starting the screen, and only the
                        // "Page" value differs between branches.
                        Map<String,String> values = new HashMap<>();
                        values.put("Page","Support");
                        Localytics.tagEvent("Help Viewed",values);
                        // support action
                        Intent supportIntent = new Intent(mActivity, SupportRequestActivity.class);
                        startActivity(supportIntent);
                        break;
                    case 1:
                        Map<String,String> values2 = new HashMap<>();
                        values2.put("Page","FAQs");
                        Localytics.tagEvent("Help Viewed",values2);
                        // faq action
                        Intent faqIntent = new Intent(mActivity, FAQActivity.class);
                        startActivity(faqIntent);
                        break;
                    case 2:
                        Map<String,String> values3 = new HashMap<>();
                        values3.put("Page","How To");
                        Localytics.tagEvent("Help Viewed", values3);
                        // how to videos action
                        Intent videosIntent = new Intent(mActivity, HowToVideosActivity.class);
                        startActivity(videosIntent);
                        break;
                    case 3:
                        Map<String,String> values4 = new HashMap<>();
                        values4.put("Page","Terms Of Service");
                        Localytics.tagEvent("Help Viewed", values4);
                        // terms of service action
                        Intent termsIntent = new Intent(mActivity, TermsOfServiceActivity.class);
                        startActivity(termsIntent);
                        break;
                }
            }
        });
    }
}
