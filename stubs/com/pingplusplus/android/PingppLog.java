/*
 * Stand-in for the payment SDK's logger (the SDK is the maker's and not served): writes to logcat.
 */
package com.pingplusplus.android;

import android.util.Log;

public class PingppLog {
    public static void d(String message) {
        Log.d("PingppLog", message);
    }
}
