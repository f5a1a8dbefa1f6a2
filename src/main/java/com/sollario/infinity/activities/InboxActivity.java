/*
 * Collects the EXTRA_TEXT of each notification the app still shows and lists them as plain rows,
 * one string per notification, in the order the notification manager returns them.
 */
package com.sollario.infinity.activities;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The push inbox: lists the text of the push messages the app has posted that are still in the
 * notification area.
 */
public class InboxActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> messages = new ArrayList<String>();
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                CharSequence text = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                // Notifications without a text extra are skipped, so the list can hold fewer rows
                // than there are notifications.
                if (text != null) {
                    messages.add(text.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs even after a failure, so the screen shows whatever was collected before it, or
        // an empty list.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messages));
    }
}
