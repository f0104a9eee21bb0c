// Stand-in for the Midtrans core kit (not served): the order to pay.
package com.midtrans.sdk.corekit.core;

public class TransactionRequest {
    private final String orderId;
    private final double grossAmount;

    public TransactionRequest(String orderId, double grossAmount) {
        this.orderId = orderId;
        this.grossAmount = grossAmount;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getGrossAmount() {
        return grossAmount;
    }
}
