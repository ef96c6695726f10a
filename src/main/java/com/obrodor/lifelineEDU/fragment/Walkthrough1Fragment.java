/*
 * Static first page of the walkthrough, which only inflates fragment_walkthrough_1 and returns it,
 * with no listeners.
 */
package com.obrodor.lifelineEDU.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrodor.lifelineEDU.R;

public class Walkthrough1Fragment extends BaseFragment {

    View view;

    Activity mActivity;

    public static final Walkthrough1Fragment newInstance()
    {
        Walkthrough1Fragment f = new Walkthrough1Fragment();

        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved){

        mActivity = getActivity();

        // attachToRoot is false because the container adds the returned view itself.
        view = inflater.inflate(R.layout.fragment_walkthrough_1, group, false);

        return view;

    }

}
