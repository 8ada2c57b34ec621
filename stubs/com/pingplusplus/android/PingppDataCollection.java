/*
 * Stand-in for the payment SDK's usage statistics (the SDK is the maker's and not served). There is
 * no statistics server here, so sendToServer sends nothing.
 */
package com.pingplusplus.android;

import android.content.Context;

public class PingppDataCollection {
    public int sdkType;

    public PingppDataCollection(Context context) {
    }

    public void sendToServer() {
        PingppLog.d("data collection: no server in this stand-in, nothing sent");
    }
}
