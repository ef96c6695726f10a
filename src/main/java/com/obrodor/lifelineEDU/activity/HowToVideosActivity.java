/*
 * Shows a tappable list of how-to videos parsed from the app-wide
 * LifeLineEnterpriseApp.HOWTOVIDEOS string, and logs screen-open and help-viewed events to Tag
 * Manager when created. Tapping a row passes that video's link to whatever app handles
 * ACTION_VIEW.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.adapter.VideoListAdapter;
import com.obrodor.lifelineEDU.model.Video;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class HowToVideosActivity extends BaseActivity {
	
	Activity mActivity;
	ListView videoListView;
	ArrayList<Video> videoList = new ArrayList<Video>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_videos);
		mActivity = this;
		
		setTitle("How-To Videos");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TagManager.getInstance(this).getDataLayer().pushEvent("openScreen", DataLayer.mapOf(
				"screenName", "videos"));
		TagManager.getInstance(this).getDataLayer().pushEvent("interaction", DataLayer.mapOf(
				"eCategory", "help viewed", "eAction", "videos"));
		
		videoListView = (ListView) findViewById(R.id.video_list_view);
		
		// Entries are "name,link" pairs separated by ';'.
		StringTokenizer st = new StringTokenizer(LifeLineEnterpriseApp.HOWTOVIDEOS, ",;");
		// Both ',' and ';' are delimiters, so tokens are read strictly as alternating name then
		// link, and neither may contain those characters. For "Intro,u1;Setup,u2" this yields two
		// videos; a trailing name with no link after it is dropped, not added.
		while (st.hasMoreTokens()) {
			Video v = new Video();
			v.name = st.nextToken();
			if (st.hasMoreTokens()) {
				v.link = st.nextToken();
				videoList.add(v);
			}
		}
		
		// Set adapter for list view.
		VideoListAdapter mAdapter = new VideoListAdapter(mActivity, videoList);
		videoListView.setAdapter(mAdapter);
		
		videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	// The row position indexes videoList directly, which holds because the adapter was
            	// built from this same list and nothing here changes it afterward.
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoList.get(position).link));
            	startActivity(browserIntent);
            }
        });
	}
	
}
