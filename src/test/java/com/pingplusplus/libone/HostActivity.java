/*
 * Acts as the host app for the tests: it keeps every result the library reports, in order, plus
 * the latest card operation and its callback, so a test can answer that operation later.
 */
package com.pingplusplus.libone;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pingplusplus.nocard.minterface.CardOperationCallback;
import com.pingplusplus.nocard.minterface.PaymentHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The host app: opens a chooser and keeps what the library reports to it. */
public class HostActivity extends FragmentActivity implements PaymentHandler {
    final List<Intent> results = new ArrayList<>();
    JSONObject cardOperation;
    CardOperationCallback cardCallback;

    @Override
    public void handleCardOperation(int type, JSONObject data, CardOperationCallback callback) {
        cardOperation = data;
        cardCallback = callback;
    }

    @Override
    public void handlePaymentResult(Intent data) {
        results.add(data);
    }
}
