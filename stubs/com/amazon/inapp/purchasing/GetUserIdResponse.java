// Stand-in for the Amazon in-app purchasing SDK: the answer to a user id request.
package com.amazon.inapp.purchasing;

/**
 * Answer to PurchasingManager.initiateGetUserIdRequest().
 */
public class GetUserIdResponse {

    /** How the request ended. */
    public enum GetUserIdRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    protected GetUserIdRequestStatus status;
    protected String userId;

    public GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
