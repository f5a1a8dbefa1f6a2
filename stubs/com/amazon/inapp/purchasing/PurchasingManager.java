// Stand-in for the Amazon in-app purchasing SDK: no Amazon store is on this machine, so there is no user.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the purchasing service. Answers arrive on the main thread: onSdkAvailable after
 * registering, and a FAILED user id answer for every user id request.
 */
public class PurchasingManager {

    protected static PurchasingObserver observer;
    protected static Handler handler = new Handler(Looper.getMainLooper());

    public static void registerObserver(final PurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        handler.post(new Runnable() {
            @Override
            public void run() {
                purchasingObserver.onSdkAvailable(false);
            }
        });
    }

    public static void initiateGetUserIdRequest() {
        final PurchasingObserver current = observer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
                }
            }
        });
    }
}
