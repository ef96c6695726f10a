/*
 * Intercepts push intents so the app records Localytics pushes before the Localytics receiver
 * handles them. A push without Parse data has its link and message stored in shared preferences,
 * bumps a badge counter, fires a Tag Manager event, and is posted to the server as a member
 * notification. handleNotification sets the settings field that saveNotification then reads for
 * the member id, so the two must run in that order. Every intent is still passed to the parent
 * receiver.
 */
package com.obrodor.lifelineEDU.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.LifeLineEnterpriseApp;
import com.localytics.android.PushReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalyticsReceiver extends PushReceiver {

    /** Log tag to append to our log statements. */
    private static final String logTag = "LocalyticsPush";
    /**
     * Set in handleNotification and read later by saveNotification to build the request URL.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag, "Received intent: " + intent.toString());
        // Both branches hand the intent to the parent, so the app's own handling only adds to the
        // default push behaviour.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Pushes without Parse data are Localytics pushes
            String parseData = intent.getStringExtra("com.parse.Data");
            if(parseData == null) {
                handleNotification(context,intent);
            }
            super.onReceive(context,intent);
        } else {
            super.onReceive(context, intent);
        }
    }

    private void handleNotification(Context context, Intent intent){
        String title = intent.getExtras().getString("title");
        String message = intent.getExtras().getString("message");
        String uri = intent.getExtras().getString("uri");


        // Missing extras get defaults, so the stored values and the JSON body never hold null; a
        // push with no title is labelled Alert.
        if(uri == null){
            uri = "";
        }

        if(title == null){
            title = "Alert";
        }

        if(message == null){
            message = "";
        }

        settings = context.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
        editor = settings.edit();

        editor.putString("uri_redirect",uri);
        editor.putString("a_message", message);
        int badgeCount = settings.getInt("badge_count",0);
        badgeCount++;
        // A single commit writes the link, the message and the incremented count together; for
        // example, a stored count of 2 becomes 3.
        editor.putInt("badge_count",badgeCount).commit();

        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("non-interaction", DataLayer.mapOf("eCategory", "localytics push", "eAction", "opened", "eLabel", title));

        int push_id = 0;
        // The push id comes from the ca field of the ll JSON extra; when that extra is absent or
        // can't be parsed, the id stays 0 and is sent as "0".
        String llJson = intent.getExtras().getString("ll");
        if(llJson != null) {
            try {
                push_id = new JSONObject(llJson).getInt("ca");
            } catch(JSONException e) {
                Log.e("error",e.toString());
            }
        }
        saveNotification(push_id+"", title, message, uri);
    }


    private void saveNotification(String push_id, String name, String msg, String link) {

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("push_id", push_id);
            jObject.put("name", name);
            jObject.put("msg", msg);
            jObject.put("link", link);
            jObject.put("service", "localytics");

        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        }

        // Posts to API_URL followed by member/, the saved member_id and /notifications; with no
        // member id saved, that path segment is empty. The server's reply or error is only logged.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                LifeLineEnterpriseApp.API_URL + "member/" + settings.getString("member_id","") + "/notifications",
                jObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("response", response.toString());
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        Log.d("Error.Response", response.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Auth-Token", LifeLineEnterpriseApp.AUTH_TOKEN);
                return params;
            }
        };

        LifeLineEnterpriseApp.get().getRequestQueue().add(jsonRequest);
    }


}
