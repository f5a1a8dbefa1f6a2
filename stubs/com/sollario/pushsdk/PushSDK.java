// Stand-in for the push SDK: no push service is reached; the user's opt-in choice and the
// registration state are really stored in SharedPreferences.
package com.sollario.pushsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push registration and the user's push opt-in preference.
 */
public class PushSDK {

    public static final String PREFS_FILE = "pushSDK";
    public static final String KEY_USER_PREFERENCE = "userPreference";
    public static final String KEY_REGISTERED = "registered";

    /**
     * @return true once the user has answered the opt-in question (yes or no)
     */
    public static boolean checkUserPreference(Context ctx) {
        return ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).contains(KEY_USER_PREFERENCE);
    }

    public static void setUserPreference(Context ctx, boolean optIn) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_USER_PREFERENCE, optIn);
        editor.commit();
    }

    /**
     * Registers the device for push on the given platform (0 = Google, 1 = Amazon).
     */
    public static void registerDevice(Context ctx, int operatingSystem, Interfaces.SuccessListener listener) {
        setRegistered(ctx, true);
        if (listener != null) {
            listener.finished(true);
        }
    }

    public static void unregisterDevice(Context ctx, int operatingSystem, Interfaces.SuccessListener listener) {
        setRegistered(ctx, false);
        if (listener != null) {
            listener.finished(true);
        }
    }

    protected static void setRegistered(Context ctx, boolean registered) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_REGISTERED, registered);
        editor.commit();
    }
}
