/*
 * Stand-in for the payment SDK's payment screen (the SDK is the maker's and a billing service, so
 * it is not rebuilt). It takes a charge and never pays: it answers, as an activity result with a
 * "pay_result" text, "fail" for a charge JSON object that names its channel and amount, and
 * "invalid" for anything else.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
    public static final int REQUEST_CODE = 0x7701;

    public static void pay(Activity caller, String charge) {
        Intent intent = new Intent(caller, PaymentActivity.class);
        intent.putExtra("charge", charge);
        caller.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String answer = "invalid";
        try {
            JSONObject charge = new JSONObject(getIntent().getStringExtra("charge"));
            if (charge.has("channel") && charge.has("amount")) {
                answer = "fail";
            }
        } catch (JSONException | NullPointerException e) {
            PingppLog.d("not a charge: " + e);
        }
        setResult(RESULT_OK, new Intent().putExtra("pay_result", answer));
        finish();
    }
}
