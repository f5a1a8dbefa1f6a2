// Stand-in for the subscription SDK: the listener interfaces its billing calls answer through.
package com.sollario.subscriptionsdk;

/**
 * Holder of the subscription SDK's listener interfaces.
 */
public class PS_Misc {

    /** Told once billing has been set up for the platform. */
    public interface BillingReadyListener {
        void onBillingReady(String userId);

        void onBillingNotSupported(int platform);
    }

    /** Told when the existing subscriptions have been checked. */
    public interface SubscriptionsVerifiedListener {
        void onSubscriptionsVerified();
    }

    /** Told when a restore of earlier transactions has finished. */
    public interface TransactionRestoreListener {
        void onTransactionsRestored();
    }

    /** Told how a purchase request ended. */
    public interface PurchaseListener {
        void onPurchaseSuccess();

        void onPurchaseFail();
    }
}
