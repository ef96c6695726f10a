/*
 * Turns Parse pushes into a system notification that opens the main screen with the push's link
 * and alert text, then bumps the badge counter shared with the Localytics receiver. Payloads equal
 * to "{}" are ignored, and a payload lacking alert or uri throws before anything is shown or
 * counted.
 */
package com.obrodor.lifelineEDU.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.activity.MainActivity;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Log tag to append to our log statements.
     */
    private static final String logTag = "ParsePush";
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    @Override
    public void onPushReceive(Context context, Intent intent) {
        Log.i(logTag, "Received intent: " + intent.toString());
        String jsonData = intent.getStringExtra("com.parse.Data");
        if (!jsonData.equals("{}")) {
            try {

                JSONObject json = new JSONObject(jsonData);
                // getString throws JSONException when a key is missing, which jumps to the catch
                // with no notification shown and no badge change.
                String message = json.getString("alert");
                String uri = json.getString("uri");

                Intent notificationIntent=new Intent(context, MainActivity.class);
                notificationIntent.putExtra("uri_redirect",uri);
                notificationIntent.putExtra("alert_message",message);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
                // its extras, so tapping any shown notification uses the latest link and message.
                PendingIntent pIntent=PendingIntent.getActivity(context, 0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification noti = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle("LifeLine Response")
                        .setContentText(message).setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.alert))
                        .build();
                NotificationManager notificationManager =
                        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 0 means each new push replaces the previous notification instead of stacking.
                notificationManager.notify(0, noti);

                settings = context.getSharedPreferences("com.obrodor.lifelineEDU.SHARED_PREFS", Context.MODE_PRIVATE);
                editor = settings.edit();

                // Uses the same preferences file and key as the Localytics receiver, so both push
                // sources add to one count.
                int badgeCount = settings.getInt("badge_count",0);
                badgeCount++;
                editor.putInt("badge_count",badgeCount).commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
