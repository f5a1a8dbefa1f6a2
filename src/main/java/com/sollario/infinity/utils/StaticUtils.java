/*
 * Static helpers with no shared state, each of which catches its own failures and returns a
 * fallback ("", null, false or an empty map) instead of throwing. The exception is the screen
 * helpers, which pass any failure on. They read app and device facts through a Context, compute
 * MD5 hex, split and encode url queries, check colours and emails, and delete file trees.
 */
package com.sollario.infinity.utils;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small static helpers shared across the app: strings, screen metrics, ids, hashing, urls and
 * files.
 */
public final class StaticUtils {

    /**
     * No instances: every member is static.
     */
    private StaticUtils() {
    }

    public static boolean isNotEmptyOrNull(String value) {
        // Only null and "" count as empty, so " " returns true.
        return value != null && !value.isEmpty();
    }

    /**
     * The app's version name, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        // versionName can be null, and a package lookup failure is logged; both give "".
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null)
                return version;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The device's Android id, or "" when there is none.
     */
    public static String getUdid(Context context) {
        try {
            // ANDROID_ID can be null on some devices; that case and any lookup failure give "".
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null)
                return id;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * {width, height} of the display in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Index 0 is the width and index 1 the height, as DisplayMetrics reports them.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static float getScreenDensityScale(Context context) {
        // The factor from dp to pixels, e.g. 2.0 turns 10 dp into 20 px.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Lower-case hex MD5 of the text.
     */
    public static String makeMd5(String text) {
        try {
            // 16 digest bytes of the UTF-8 text give 32 hex characters; a null text throws here
            // and the method returns null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so byte -1 prints as "ff" rather
                // than a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The URL-decoded query parameters of a url (empty when it has no query).
     */
    public static Map<String, String> splitQuery(String url) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        try {
            // The query is everything after the first '?'; a null url throws inside the try and
            // yields the empty map.
            int start = url.indexOf('?');
            if (start < 0)
                return result;
            for (String pair : url.substring(start + 1).split("&")) {
                if (pair.isEmpty())
                    continue;
                int equals = pair.indexOf('=');
                // E.g. "x?a=1&b&c=x%20y&a=2" gives {a="2", b="", c="x y"}: a key without '=' maps
                // to "", and a repeated key keeps its last value at its first position.
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                // URLDecoder also turns '+' into a space; a malformed %-escape throws and ends the
                // loop, keeping the pairs already put.
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean isValidColour(String colour) {
        try {
            // parseColor throws for formats it does not know, and for null, which gives false.
            Color.parseColor(colour);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        // The null check comes first because the matcher cannot take null.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String urlEncode(String text) {
        try {
            // Form encoding: a space becomes "+"; a null text gives null.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        // listFiles is null for a plain file, so recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because a folder that still has entries cannot be deleted.
                deleteRecursive(child);
            }
        }
        // The result is ignored, so a file that cannot be deleted stays without any report.
        file.delete();
    }
}
