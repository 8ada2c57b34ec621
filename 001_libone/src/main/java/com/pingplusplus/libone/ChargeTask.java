/*
 * Posts a charge request and reports back through the activity's handler, sending the response
 * text as message 1, or empty message 0 when the post throws IOException.
 */
package com.pingplusplus.libone;

import android.os.Message;

import java.io.IOException;

class ChargeTask implements Runnable {
    final PayActivity activity;
    final ChargeRequest request;

    // ChargeTask' ctor
    ChargeTask(PayActivity activity, ChargeRequest request) {
        this.activity = activity;
        this.request = request;
    }

    public void run() {
        try {
            // request.toString() renders the body in whichever content type PingppOne.CONTENT_TYPE
            // selects.
            String result = PayActivity.postCharge(activity.chargeUrl, request.toString());
            Message msg = activity.handler.obtainMessage();
            msg.what = 1;
            msg.obj = result;
            activity.handler.sendMessage(msg);

        } catch (IOException e) {
            e.printStackTrace();
            activity.handler.sendEmptyMessage(0);
        }
    }
}
