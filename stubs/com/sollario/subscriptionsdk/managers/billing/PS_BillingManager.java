// Stand-in for the subscription SDK's billing manager: no store is reached.
package com.sollario.subscriptionsdk.managers.billing;

import com.example.android.trivialdrivesample.util.IabHelper;

/**
 * Billing manager of the subscription SDK; it only hands out the purchase helper that activity
 * results are offered to.
 */
public class PS_BillingManager {

    protected IabHelper googlePurchaseHelper = new IabHelper();

    public IabHelper getGooglePurchaseHelper() {
        return googlePurchaseHelper;
    }
}
