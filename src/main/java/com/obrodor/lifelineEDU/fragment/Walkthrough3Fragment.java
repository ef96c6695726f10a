/*
 * Shows the last walkthrough screen and makes its button the exit from onboarding: a tap records
 * the walkthrough as viewed with both Localytics and Google Tag Manager, then opens the
 * registration screen. The host activity is captured when the view is built and reused by the
 * click handler for the tag manager and the intent.
 */
package com.obrodor.lifelineEDU.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.activity.RegisterActivity;
import com.localytics.android.Localytics;

public class Walkthrough3Fragment extends BaseFragment {

        Activity mActivity;
        View view = null;

        /**
         * Takes no arguments, so the fragment carries no bundle state.
         */
        public static final Walkthrough3Fragment newInstance() {
                Walkthrough3Fragment f = new Walkthrough3Fragment();
                return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                mActivity = getActivity();
                // Passing false leaves the layout unattached, because the fragment manager adds
                // the returned view to the container itself.
                view = inflater.inflate(R.layout.fragment_walkthrough_3, container, false);

                Button getStartedButton = (Button)view.findViewById(R.id.get_started_button);
                getStartedButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Localytics.tagEvent("Walkthrough Viewed");
                        TagManager tagManager = TagManager.getInstance(mActivity);
                        DataLayer dataLayer = tagManager.getDataLayer();
                        dataLayer.pushEvent("interaction", DataLayer.mapOf("eCategory", "onboarding", "eAction", "walkthrough viewed"));
                        Intent intent = new Intent(mActivity, RegisterActivity.class);
                        startActivity(intent);
                    }
                });

                return view;
        }
}
