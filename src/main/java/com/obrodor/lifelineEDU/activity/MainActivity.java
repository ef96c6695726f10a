/*
 * Builds the tabbed home screen and acts on whatever a notification or deep link delivered when it
 * opened. Each tab's TabListener swaps its fragment into the content area, and the alerts tab's
 * title carries the badge count read on every resume. openLink is the single router for link
 * keywords: it opens another screen or, through switchTab, moves the running MainActivity held in
 * mActivity to a tab. showAlertDialog puts openLink behind an OK button, so a pushed link runs
 * only when the user accepts.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.fragment.AlertsFragment;
import com.obrodor.lifelineEDU.fragment.LiveMapFragment;
import com.obrodor.lifelineEDU.fragment.SafetyModeFragment;

import java.util.ArrayList;

/**
 * The main screen: three tabs (0 live map, 1 safety mode, 2 alerts), the menu items 100-106 that
 * the tab fragments add, and the links that pushes and deep links carry.
 */
public class MainActivity extends BaseActivity {

	/** Reports verified in this run of the app; ReportDetailsActivity allows one verify each. */
	public static ArrayList<String> verifiedListOfIds = new ArrayList<String>();

	/**
	 * The last created instance, used by the static switchTab; null until a MainActivity is
	 * created.
	 */
	static MainActivity mActivity;

	/**
	 * Kept so that updateBadge and onTabSelected can find the alerts tab.
	 */
	ActionBar.Tab alertsTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The order the tabs are added in gives the indexes switchTab uses: 0 live map, 1 safety
		// mode, 2 alerts.
		actionBar.addTab(actionBar.newTab().setText("Live Map").setTabListener(new TabListener(new LiveMapFragment())));
		actionBar.addTab(actionBar.newTab().setText("Safety Mode").setTabListener(new TabListener(SafetyModeFragment.newInstance())));
		alertsTab = actionBar.newTab().setText("Alerts").setTabListener(new TabListener(AlertsFragment.newInstance()));
		actionBar.addTab(alertsTab);

		Intent intent = getIntent();
		SharedPreferences settings = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
		// Only one source is handled per launch, checked in this order: a deeplink extra, then a
		// uri_redirect extra with its alert_message, then a link stored in preferences.
		if (intent.getStringExtra("deeplink") != null) {
			openLink(this, intent.getStringExtra("deeplink"));
		} else if (intent.getStringExtra("uri_redirect") != null) {
			showAlertDialog(this, getString(R.string.app_name), intent.getStringExtra("alert_message"),
					intent.getStringExtra("uri_redirect"));
		} else if (!settings.getString("uri_redirect", "").equals("")) {
			// A Localytics push's message and link, stored by LocalyticsReceiver, show once.
			showAlertDialog(this, getString(R.string.app_name), settings.getString("a_message", ""),
					settings.getString("uri_redirect", ""));
			// Removed after it is shown, so later launches do not repeat the stored message.
			settings.edit().remove("uri_redirect").remove("a_message").commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so that counts stored while the screen was away appear.
		updateBadge();
	}

	/** The alerts tab shows the count of pushes received since the tab was last opened. */
	void updateBadge() {
		int badgeCount = getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE)
				.getInt("badge_count", 0);
		// A count of 3 shows "Alerts (3)"; zero or no stored count shows plain "Alerts".
		alertsTab.setText(badgeCount > 0 ? "Alerts (" + badgeCount + ")" : "Alerts");
	}

	public static void switchTab(int tab) {
		// Does nothing if no MainActivity has been created yet. The tab index must be 0 to 2.
		if (mActivity != null) {
			mActivity.getSupportActionBar().setSelectedNavigationItem(tab);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Each handled id picks the screen to open; every other id, including Up, goes to the
		// superclass.
		switch (item.getItemId()) {
		case 100:
			intent = new Intent(this, ThumbTestActivity.class);
			break;
		case 101:
			intent = new Intent(this, NotificationsActivity.class);
			break;
		case 102:
			// Wraps a plain-text share in a chooser titled Share.
			intent = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, "Check out the " + getString(R.string.app_name) + " app! Get app now. http://www.app.example/download."),
					"Share");
			break;
		case 103:
			intent = new Intent(this, AddReportActivity.class);
			break;
		case 104:
			intent = new Intent(this, HelpActivity.class);
			break;
		case 105:
			intent = new Intent(this, AccountActivity.class);
			break;
		case 106:
			intent = new Intent(this, WearableActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// A single startActivity serves every handled case, once the switch has picked the intent.
		startActivity(intent);
		return true;
	}

	/** Shows a notification's message; OK follows its link keyword. */
	public static void showAlertDialog(final Activity activity, String title, String message, final String link) {
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The link is followed before the dialog closes; Cancel only closes it.
				openLink(activity, link);
				dialog.dismiss();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * Routes by the exact, case-sensitive keyword of a notification, push or deep link. Unknown
	 * keywords do nothing.
	 */
	public static void openLink(Activity mActivity, String uri) {
        // Callers pass a non-null keyword.
        if (uri.equals("purchase")){

            //go to purchase page
            Intent in = new Intent(mActivity, RenewalActivity.class);
            mActivity.startActivity(in);

        }
        else if (uri.equals("contact")){

            //go to contact info page
            Intent in = new Intent(mActivity, RegisterActivity.class);
            in.putExtra("edit", true);
            mActivity.startActivity(in);

        }
        else if (uri.equals("profile")){

            //go to profile page
            Intent in = new Intent(mActivity, ProfileActivity.class);
            in.putExtra("edit", true);
            mActivity.startActivity(in);

        }
        else if (uri.equals("lifelines")){

            //go to lifeline page
            Intent in = new Intent(mActivity, LifeLineActivity.class);
            mActivity.startActivity(in);

        }
        else if (uri.equals("purchase")){

            //go to renewal page
            Intent in = new Intent(mActivity, RenewalActivity.class);
            mActivity.startActivity(in);

        }
        else if (uri.equals("help")){

            //go to help page;
            Intent in = new Intent(mActivity, HelpActivity.class);
            mActivity.startActivity(in);

        }
        else if (uri.equals("videos")){

            //go to videos page
        	Intent in = new Intent(mActivity, HowToVideosActivity.class);
            mActivity.startActivity(in);

        }
        else if (uri.equals("thumb")){
            // "thumb" and "timer" both lead to tab 1, and "map" leads to tab 0.
            MainActivity.switchTab(1);
        }
        else if (uri.equals("timer")){
            MainActivity.switchTab(1);
        }
        else if (uri.equals("map")){

            MainActivity.switchTab(0);
        }
        else if (uri.equals("upgrade")){
            // "upgrade" opens the retail app's store listing in whatever app handles
            // ACTION_VIEW for an https address.
            Intent in = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("https://play.google.com/store/apps/details?id=com.obrodor.lifeline&hl=en"));
            mActivity.startActivity(in);
        }
	}

	/** Shows each tab's fragment in the content area while its tab is selected. */
	class TabListener implements ActionBar.TabListener {

		/**
		 * One fragment instance per tab, created when the tabs are built and reused each time the
		 * tab is selected.
		 */
		private final Fragment fragment;

		TabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Puts this fragment into the activity's content view within the transaction the
			// action bar supplies.
			ft.replace(android.R.id.content, fragment);
			if (tab == alertsTab) {
				// Opening the alerts tab drops the count from its title. The stored badge_count is
				// left as it is here.
				alertsTab.setText("Alerts");
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Removing the fragment keeps only the selected tab's fragment attached.
			ft.remove(fragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
