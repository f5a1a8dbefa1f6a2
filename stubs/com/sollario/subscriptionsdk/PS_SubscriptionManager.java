// Stand-in for the subscription SDK's manager: billing and sign-in services are not rebuilt.
// Billing answers unpaid: nothing is purchased unless a test itself calls setPaid(true).
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sollario.subscriptionsdk.managers.billing.PS_BillingManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

/**
 * Sets up billing for the platform and holds the login manager made from the class it is given.
 * All callbacks arrive on the main thread, after the call that asked for them has returned.
 */
public class PS_SubscriptionManager {

    /** Whether the user has paid; false unless a test sets it. */
    protected static boolean paid = false;

    protected PS_LoginManager loginManager;
    protected PS_BillingManager billingManager;
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * For tests only: makes billing answer paid (true) or unpaid (false).
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public PS_SubscriptionManager(Activity ctx, int subOS, String packageName, boolean skipLegacy,
                                  Class<? extends PS_LoginManager> loginManagerClass,
                                  final PS_Misc.BillingReadyListener listener, String base64PublicKey) {
        try {
            loginManager = loginManagerClass.getConstructor().newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        billingManager = new PS_BillingManager();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBillingReady(null);
                }
            }
        });
    }

    /**
     * @return true if the user has bought the edition or subscribes to the publication.
     */
    public boolean requestPermission(String pubGuid, String editionGuid) {
        return paid;
    }

    public PS_LoginManager getLoginManager() {
        return loginManager;
    }

    public PS_BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * Checks the existing subscriptions (there are none to check) and calls back.
     */
    public void initialize(final PS_Misc.SubscriptionsVerifiedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSubscriptionsVerified();
                }
            }
        });
    }

    public void restoreTransactions(final PS_Misc.TransactionRestoreListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTransactionsRestored();
                }
            }
        });
    }

    public void requestSinglePurchase(Activity activity, String productId, String editionGuid, PS_Misc.PurchaseListener listener) {
        answerPurchase(listener);
    }

    public void requestSubscriptionPurchase(Activity activity, String productId, String publicationGuid, PS_Misc.PurchaseListener listener) {
        answerPurchase(listener);
    }

    /** A purchase succeeds only when paid; otherwise it fails. */
    protected void answerPurchase(final PS_Misc.PurchaseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (paid) {
                    listener.onPurchaseSuccess();
                } else {
                    listener.onPurchaseFail();
                }
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
