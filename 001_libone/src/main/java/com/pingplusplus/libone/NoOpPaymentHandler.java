/*
 * Implements PaymentHandler with empty methods, so any card-operation requests and payment results
 * passed to it are discarded.
 */
package com.pingplusplus.libone;

import android.content.Intent;

import com.pingplusplus.nocard.minterface.CardOperationCallback;
import com.pingplusplus.nocard.minterface.PaymentHandler;

import org.json.JSONObject;

final class NoOpPaymentHandler implements PaymentHandler {
    @Override
    public void handleCardOperation(int resultCode,JSONObject jsonObject, CardOperationCallback cardOperationCallback) {}

    @Override
    public void handlePaymentResult(Intent intent) {}
}
