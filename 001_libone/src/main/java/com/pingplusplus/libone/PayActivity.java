/*
 * Pays one wallet channel for a chooser: posts the charge request built from the bill to the
 * host's server on a background thread (ChargeTask), hands the charge that comes back to the
 * payment SDK, and reports the outcome to the chooser's PayResultListener as an Intent with
 * "result" (text) and "code" (int): the server unreachable gives ("network is error", -1), a paid
 * charge ("success", 1) after opening PaySuccessActivity, any other answer (that text, 0).
 */
package com.pingplusplus.libone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pingplusplus.android.PaymentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PayActivity extends Activity {
    /**
     * Static because an activity is started by Intent: the latest CallPayActivity call wins.
     */
    static PayResultListener payResultListener;

    String chargeUrl;
    String orderNo;
    ChargeHandler handler;
    /**
     * True while the charge is awaited, false once this activity has closed.
     */
    boolean chargeReady;

    public static void CallPayActivity(Activity activity, String bill, String url, String channel,
            PayResultListener listener) {
        payResultListener = listener;
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("bill", bill);
        intent.putExtra("url", url);
        intent.putExtra("channel", channel);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chargeUrl = getIntent().getStringExtra("url");
        int amount = 0;
        JSONObject customParams = new JSONObject();
        try {
            JSONObject bill = new JSONObject(getIntent().getStringExtra("bill"));
            orderNo = bill.optString("order_no");
            amount = bill.optInt("amount");
            if (bill.optJSONObject("custom_params") != null) {
                customParams = bill.optJSONObject("custom_params");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler = new ChargeHandler(this);
        chargeReady = true;
        ChargeRequest request = new ChargeRequest(this, getIntent().getStringExtra("channel"), amount, null, customParams);
        new Thread(new ChargeTask(this, request)).start();
    }

    /**
     * Posts body to url with PingppOne.CONTENT_TYPE and returns the reply; a reply that is not 2xx
     * throws like a dead server does.
     */
    static String postCharge(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", PingppOne.CONTENT_TYPE);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("charge server answered " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    void startPayment(String charge) {
        PaymentActivity.pay(this, charge);
    }

    void showError(String message, int code) {
        sendResult(message, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String payResult = data.getStringExtra("pay_result");
        if ("success".equals(payResult)) {
            startActivity(new Intent(this, PaySuccessActivity.class));
            sendResult(payResult, 1);
        } else {
            sendResult(payResult, 0);
        }
    }

    private void sendResult(String result, int code) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("code", code);
        finish();
        if (payResultListener != null) {
            payResultListener.onPayResult(intent);
        }
    }

    @Override
    protected void onDestroy() {
        chargeReady = false;
        super.onDestroy();
    }
}
