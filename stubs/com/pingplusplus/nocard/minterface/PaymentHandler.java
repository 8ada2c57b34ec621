/*
 * Stand-in for the card SDK's handler type (the SDK is the maker's and not served): what a host
 * implements to take card operations and payment results.
 */
package com.pingplusplus.nocard.minterface;

import android.content.Intent;

import org.json.JSONObject;

public interface PaymentHandler {
    void handleCardOperation(int type, JSONObject data, CardOperationCallback callback);

    void handlePaymentResult(Intent data);
}
