/*
 * Shows three walkthrough pages in a ViewPager with a circle page indicator, and logs the screen
 * view to Localytics and Tag Manager. Other code can close it through the static finishActivity(),
 * which works only while a live instance is stored in mActivity.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.adapter.ViewPagerAdapter;
import com.obrodor.lifelineEDU.fragment.Walkthrough1Fragment;
import com.obrodor.lifelineEDU.fragment.Walkthrough2Fragment;
import com.obrodor.lifelineEDU.fragment.Walkthrough3Fragment;
import com.localytics.android.Localytics;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class WalkthroughActivity extends BaseActivity {

    /**
     * Static so finishActivity() can close this screen from elsewhere. It holds the last created
     * instance until that one is destroyed.
     */
    static Activity mActivity;

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    Thread thread;
    Handler handler;

    ViewPager viewPager;
    CirclePageIndicator pageIndicator;
    ViewPagerAdapter adapter;
    List<Fragment> fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        mActivity = this;
        Localytics.openSession();
        Localytics.tagScreen("Walkthru Viewed");
        // The upload is triggered right away instead of waiting for the next batch.
        Localytics.upload();

        TagManager tagManager = TagManager.getInstance(mActivity);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("openScreen", DataLayer.mapOf(
                "screenName", "get started"
        ));

        settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
        editor = settings.edit();

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The order in which the fragments are added is the page order, from page 1 to page 3.
        fragments = new ArrayList<Fragment>();

        fragments.add(Walkthrough1Fragment.newInstance());
        fragments.add(Walkthrough2Fragment.newInstance());
        fragments.add(Walkthrough3Fragment.newInstance());

        adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        // With snap on, the filled circle jumps only once a page has settled, instead of following
        // the swipe.
        pageIndicator.setSnap(true);

        pageIndicator.setRadius(15.0F);
        // Fill and stroke use the same colour, so the filled dot shows the current page.
        pageIndicator.setFillColor(getResources().getColor(R.color.llr_primary_button_blue));
        pageIndicator.setStrokeColor(getResources().getColor(R.color.llr_primary_button_blue));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still holds this instance, so a newer walkthrough keeps
        // its reference.
        if (mActivity == this)
            mActivity = null;
    }

    /**
     * Does nothing when no instance is stored.
     */
    public static void finishActivity() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
