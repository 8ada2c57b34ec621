/*
 * Receives the outcome of a charge request on the handler's thread. Message 0 makes the activity
 * show a network error with code -1, and message 1 hands the server's reply text to startPayment.
 */
package com.pingplusplus.libone;

import android.os.Handler;
import android.os.Message;

import com.pingplusplus.android.PingppLog;

class ChargeHandler extends Handler {
    final PayActivity activity;

    ChargeHandler(PayActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // can't get charge
                PingppLog.d("can't get charge from " + activity.chargeUrl);
                activity.showError("network is error", -1);

                break;
            case 1:
                // get charge from the server

                PingppLog.d("get charge from " + activity.chargeUrl + " success");
                // The reply is dropped when chargeReady is false, and nothing else is done with
                // it.
                if (activity.chargeReady) {
                    activity.startPayment(msg.obj.toString());
                }

                break;
        }
    }
}
