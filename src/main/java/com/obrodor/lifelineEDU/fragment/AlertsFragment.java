/*
 * Shows the signed-in member's notifications in a list. Creating the view resets the stored badge
 * count, logs screen and navigation events to the tag manager data layer, and sends an
 * authenticated GET request. The JSON array in the response is turned into Alert objects and bound
 * to the list through AlertsAdapter. Tapping a row logs a view event and passes that alert's
 * title, message and link to MainActivity.showAlertDialog. The network callback fills alertsList
 * and the click listener indexes it by row position, so rows and entries match because the adapter
 * is built from that same list.
 */
package com.obrodor.lifelineEDU.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.obrodor.lifelineEDU.adapter.AlertsAdapter;
import com.obrodor.lifelineEDU.model.Alert;
import com.obrodor.lifelineEDU.util.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsFragment extends BaseFragment {

    ListView alertsListView;
    View view;

    Activity mActivity;

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    AlertsAdapter mAdapter;
    /**
     * Filled only inside the response callback, and read by position in the click listener, so it
     * must hold the same objects in the same order as the adapter.
     */
    ArrayList<Alert> alertsList;

    public static final AlertsFragment newInstance()
    {
        AlertsFragment f = new AlertsFragment();

        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved){

        // Required so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
        mActivity = getActivity();

        //Google Analytics
        TagManager.getInstance(mActivity).getDataLayer()
        .pushEvent("openScreen", DataLayer.mapOf(
                "screenName", "alert "));
        
        TagManager.getInstance(mActivity).getDataLayer()
        .pushEvent("interaction", DataLayer.mapOf(
                "eCategory", "ux",
                "eAction", "nav click",
                "eLabel", "alerts"));

        view = inflater.inflate(R.layout.fragment_alerts, group, false);

        // Opening this screen counts as reading the alerts, so the unread badge counter is set to
        // 0 at once; commit writes it synchronously, before the request goes out.
        settings = mActivity.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putInt("badge_count", 0).commit();

        alertsListView = (ListView)view.findViewById(R.id.alerts_list);

        // loadAlerts reads member_id from settings and binds to alertsListView, so it must run
        // after both are assigned above.
        loadAlerts();

        alertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes alertsList directly, which works because the adapter was
                // built from that same list in onResponse.
                showDetailsDialog(alertsList.get(position));

            }
        });

        return view;
    }

    private void loadAlerts(){

        // A new list on each call, so reloading does not append copies of earlier results.
        alertsList = new ArrayList<Alert>();

        // The URL is API_URL + "member/" + stored member_id + "/notifications"; for example,
        // member id 42 gives ".../member/42/notifications". The null body means the GET sends no
        // payload.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                LifeLineEnterpriseApp.API_URL + "member/" + settings.getString("member_id", "") + "/notifications",
                null,
                new Response.Listener<JSONArray>(){

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onResponse(JSONArray response) {

                        try{

                            Log.d("response", response.toString());

                            // Each element must have name, created_at, msg and link. getString
                            // throws on a missing key, which jumps to the catch and skips building
                            // the adapter, so one bad entry leaves the whole list unbound.
                            for (int j = 0; j < response.length(); j++)
                            {
                                JSONObject jObj = response.getJSONObject(j);

                                Alert newAlert = new Alert();
                                newAlert.title = jObj.getString("name");
                                newAlert.date = jObj.getString("created_at");
                                newAlert.message = jObj.getString("msg");
                                newAlert.uri = jObj.getString("link");

                                alertsList.add(newAlert);
                            }

                            // The adapter is attached only after the whole array has been parsed,
                            // so the list stays blank until the response arrives.
                            mAdapter = new AlertsAdapter(mActivity, alertsList);

                            alertsListView.setAdapter(mAdapter);

                        } catch (JSONException e) {
                            Log.e("JSONException",  e.toString());
                        }

                    }

                }, 
                new Response.ErrorListener(){

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list stays empty and unbound; the app-wide progress
                        // dialog is dismissed and the error is logged.
                        LifeLineEnterpriseApp.get().dismissProgressDialog();
                        Log.d("Error.Response", error.toString());

                    }

                }

                ){
            @Override
            public Map<String, String>
            getHeaders() throws AuthFailureError {
                // Each notifications request carries the app-wide token in the X-Auth-Token
                // header, and no other headers.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }
        };

        // Queued on the app's shared Volley queue; the listeners run later on the main thread,
        // after onCreateView has already returned the view.
        LifeLineEnterpriseApp.get().getRequestQueue().add(request);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // The submenu has an empty title; its item gets the overflow icon below, so it shows as an
        // action-bar button holding the six entries. The item IDs do not follow display order.
        SubMenu subMenu = menu.addSubMenu("");
        subMenu.add(Menu.NONE, 105, Menu.NONE, "Account").setIcon(R.drawable.ic_menu_account);
        subMenu.add(Menu.NONE, 100, Menu.NONE, "Test").setIcon(R.drawable.ic_menu_test);
      
        subMenu.add(Menu.NONE, 106, Menu.NONE, "Wearable").setIcon(R.drawable.ic_wearable);
        
        subMenu.add(Menu.NONE, 101, Menu.NONE, "Notifications").setIcon(R.drawable.ic_menu_notifications);
        subMenu.add(Menu.NONE, 102, Menu.NONE, "Social Sharing").setIcon(R.drawable.ic_menu_social);
        subMenu.add(Menu.NONE, 104, Menu.NONE, "Help").setIcon(R.drawable.helpeps);

        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.ic_menu_overflow_white);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    }

    private void showDetailsDialog(final Alert alert){
    	
    	// Viewing a single alert is logged as its own screen, plus an interaction labelled with
    	// the alert's title.
    	TagManager.getInstance(mActivity).getDataLayer()
        .pushEvent("openScreen", DataLayer.mapOf(
                "screenName", "notification"));
    	
    	TagManager.getInstance(mActivity).getDataLayer()
        .pushEvent("interaction", DataLayer.mapOf(
                "eCategory", "alerts",
                "eAction", "alert viewed",
                "eLabel", alert.title));

        MainActivity.showAlertDialog(mActivity, alert.title, alert.message, alert.uri);

    }

}
