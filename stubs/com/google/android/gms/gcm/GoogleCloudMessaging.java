// Stand-in for Google Cloud Messaging: reads the type of a received push message from its intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Push messaging client; only the message type of a received intent is offered.
 */
public class GoogleCloudMessaging {

    protected static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * @return the intent's "message_type" extra ("send_error", "deleted_messages"), or "gcm"
     * for a regular message, which carries none
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
