// Stand-in for the Amazon in-app purchasing SDK: the observer its answers are delivered to.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the purchasing service's answers; registered with PurchasingManager.
 */
public abstract class PurchasingObserver {

    public PurchasingObserver(Context context) {
    }

    public abstract void onSdkAvailable(boolean isSandboxMode);

    public abstract void onGetUserIdResponse(GetUserIdResponse response);

    public abstract void onItemDataResponse(ItemDataResponse response);

    public abstract void onPurchaseResponse(PurchaseResponse response);

    public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
