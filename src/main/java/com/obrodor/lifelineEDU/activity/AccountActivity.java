/*
 * Shows the account menu: five fixed rows, plus a row with the installed version name when the
 * package lookup succeeds. A tap is dispatched by its list position to the screen for that row, so
 * the order in which entries are added must match the switch cases. On creation the screen also
 * pushes an openScreen event and a nav-click interaction event to the Tag Manager data layer, then
 * sets the title and the up arrow.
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

import java.util.ArrayList;

public class AccountActivity extends BaseActivity {
	/**
	 * Static, and reassigned to the newest instance in onCreate; the click listener uses it as the
	 * Context for every intent it builds.
	 */
	static Activity mActivity;
	ListView accountListView;
	
	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);

		setContentView(R.layout.activity_account);
		
		mActivity = this;
		
		TagManager.getInstance(this).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "account"));
		TagManager.getInstance(this).getDataLayer().pushEvent("interaction", DataLayer.mapOf("eCategory", "ux", "eAction", "nav click", "eLabel", "account"));
		setTitle("Account");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		accountListView = (ListView) findViewById(R.id.account_list);
		
		// The index in this list is the position the click handler switches on: 0 is Contact Info,
		// 1 Profile, 2 LifeLines, 3 Disarm PIN and 4 Renewal.
		ArrayList<String> accountList = new ArrayList<String>();
		accountList.add("Contact Info");
		accountList.add("Profile");
		accountList.add("LifeLines");
		accountList.add("Disarm PIN");
		accountList.add("Renewal");
		
		PackageInfo pInfo;
		// The version row is appended only when the lookup succeeds; if NameNotFoundException is
		// thrown, the stack trace is printed and the menu keeps just five rows.
		try {
			pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
		    String version = pInfo.versionName;
		    accountList.add("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		ArrayAdapter<String> accountAdapter = 
		        new ArrayAdapter<String>(mActivity, 
		                R.layout.account_list_view_item,
		                accountList);
		accountListView.setAdapter(accountAdapter);
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 5, the version row, has no case, so it falls to default and a tap on it
				// does nothing.
				switch(position) {
					case 0 :
						Intent registerIntent = new Intent(mActivity, RegisterActivity.class);
						// Contact Info and Profile both open their screens with edit set to true,
						// while LifeLines passes from_accounts instead.
						registerIntent.putExtra("edit", true);
						startActivity(registerIntent);
						break;
					case 1 :
						Intent profileIntent = new Intent(mActivity, ProfileActivity.class);
						profileIntent.putExtra("edit", true);
						startActivity(profileIntent);
						break;
					case 2 :
						Intent lifelineIntent = new Intent(mActivity, LifeLineActivity.class);
						lifelineIntent.putExtra("from_accounts", true);
						startActivity(lifelineIntent);
						break;
					case 3 :
						Intent codesIntent = new Intent(mActivity, CodesActivity.class);
						startActivity(codesIntent);
						break;
					case 4 :
						Intent renewalIntent = new Intent(mActivity, RenewalActivity.class);
						startActivity(renewalIntent);
						break;
					default :
						break;
				}
				
			}
			
		});
	}

}
