// Stand-in for Amazon Appstore IAP's PurchaseResponse: how a purchase in the Appstore ended.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() { return requestStatus; }
}
