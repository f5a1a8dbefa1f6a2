/*
 * Handles incoming Google Cloud Messaging broadcasts. Send errors and deleted-message notices are
 * only logged, while ordinary messages have their text and id extras, read with keys taken from
 * string resources, passed to the inherited sendNotification. createIntent builds the
 * PendingIntent for a notification, which opens the activity returned by getActivity, the
 * application's main activity.
 */
package com.sollario.infinity.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.pushsdk.gcm.GCMBroadcastReceiver;

public class GCM_Receiver extends GCMBroadcastReceiver {

    public static final String TAG = "GCM_Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);

            if ("send_error".equals(messageType)) {
                Log.e(TAG, "Message errored");
            } else if ("deleted_messages".equals(messageType)) {
                Log.w(TAG, "Message deleted");
            } else if ("gcm".equals(messageType)) {

                String message = intent.getStringExtra(context.getString(R.string.json_message_gcm));
                String sid = intent.getStringExtra(context.getString(R.string.json_id_gcm));

                sendNotification(context, message, sid);
            }

            // The result is set for every message type, including unrecognised ones, but is
            // skipped if an exception is thrown earlier.
            setResultCode(Activity.RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected PendingIntent createIntent(Context ctx) {
        Intent notificationIntent = new Intent(ctx, getActivity());
        Bundle reURLBundle = new Bundle();
        // The bundle is empty, so the receiving activity can only check whether the
        // "pushNotification" extra is present.
        notificationIntent.putExtra("pushNotification", reURLBundle);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each notification reuses the same
        // PendingIntent and replaces its extras. SINGLE_TOP delivers the intent to an instance
        // already on top instead of starting a new one.
        return PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected Class getActivity() {
        return InfinityApplication.getMainActivity();
    }
}
