/*
 * Callback that receives a payment's outcome packed into an Intent.
 */
package com.pingplusplus.libone;

import android.content.Intent;

public interface PayResultListener {
    public void onPayResult(Intent result);
}
