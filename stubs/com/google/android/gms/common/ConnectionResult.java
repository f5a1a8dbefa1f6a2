// Stand-in for Google Play services' ConnectionResult: the result codes used.
package com.google.android.gms.common;

/**
 * Result codes of a Google Play services check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
