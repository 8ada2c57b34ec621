/*
 * Stand-in for the card SDK's result type (the SDK is the maker's and not served): what CnpPay
 * reports to.
 */
package com.pingplusplus.nocard.minterface;

import org.json.JSONObject;

public interface ResultCallBack {
    void payResult(JSONObject result, boolean status);

    void getBindToken(int type, JSONObject data, CardOperationCallback callback);
}
