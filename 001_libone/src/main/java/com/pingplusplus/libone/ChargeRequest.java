/*
 * Holds one charge's channel, amount and custom parameters and renders them as a request body,
 * either JSON or form-encoded pairs depending on PingppOne.CONTENT_TYPE. The order number is read
 * from the activity each time the body is rendered. Form values and custom parameter keys are
 * URL-encoded as UTF-8.
 */
package com.pingplusplus.libone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class ChargeRequest {
    String channel;
    int amount;
    String description;
    JSONObject customParams;
    final PayActivity activity;

    public ChargeRequest(PayActivity activity, String channel, int amount,
            String description, JSONObject customParams) {
        this.activity = activity;
        this.channel = channel;
        this.amount = amount;
        this.description = description;
        this.customParams = customParams;
    }

    @Override
    public String toString() {
        // The JSON body omits description, and custom_params is added only when it has at least
        // one key, so customParams must be non-null on both paths.
        if ("application/json".equals(PingppOne.CONTENT_TYPE)) {
            JSONObject json = new JSONObject();
            try {
                json.put("channel", channel);
                json.put("amount", amount);
                json.put("order_no", activity.orderNo);
                if (customParams.keys().hasNext()) {
                    json.put("custom_params", customParams);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json.toString();
        }

        // application/x-www-form-urlencoded
        String params = "order_no=" + encode(activity.orderNo) + "&amount=" + amount + "&channel=" + encode(channel);
        String customParamsStr = "";
        JSONArray names = customParams.names();
        if (names == null) {
            // no custom params to append
            return params;
        }
        // Each key becomes custom_params[key]=value followed by &, so order A1, amount 100,
        // channel upacp and {k: v} give order_no=A1&amount=100&channel=upacp&custom_params[k]=v.
        for (int i=0; i<names.length(); i++) {
            customParamsStr += "custom_params[" + encode(names.optString(i)) + "]=" + encode(customParams.optString(names.optString(i))) + "&";
        }
        // Drops the trailing & left by the loop; names is non-null here, so at least one pair was
        // appended.
        customParamsStr = customParamsStr.substring(0, customParamsStr.length() - 1);
        params += "&" + customParamsStr;
        return params;

    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
