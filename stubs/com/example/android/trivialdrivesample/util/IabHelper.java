// Stand-in for the in-app billing helper: no purchase flow is ever started, so it claims no activity result.
package com.example.android.trivialdrivesample.util;

import android.content.Intent;

/**
 * In-app billing helper. No purchase flow is ever started here, so it consumes no result.
 */
public class IabHelper {

    /**
     * @return true if the result belonged to a purchase flow; always false here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
