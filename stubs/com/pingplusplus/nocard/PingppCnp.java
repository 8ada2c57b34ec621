/*
 * Stand-in for the card SDK's helper entry (the SDK is the maker's and a billing service, so it is
 * not rebuilt). Adding a card asks the handler for the card operation and, once the handler goes
 * on, answers unpaid; paying with a saved card answers unpaid at once.
 */
package com.pingplusplus.nocard;

import android.app.Activity;
import android.content.Intent;

import com.pingplusplus.nocard.bean.Card;
import com.pingplusplus.nocard.minterface.CardOperationCallback;
import com.pingplusplus.nocard.minterface.PaymentHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PingppCnp {
    static final int BIND_CARD = 1;
    static final String UNPAID = "fail: card payments are not served by this stand-in";

    public static String APP_ID, CHARGE_URL, PUBLISHABLE_KEY;
    public static boolean SUPPORT_FOREIGN_CARD;

    public static void payWithCnp(Activity activity, String customer, String orderNo, int amount,
            final PaymentHandler handler) throws JSONException {
        handler.handleCardOperation(BIND_CARD, order(orderNo, amount), new CardOperationCallback() {
            @Override
            public void continueOperation(String json, boolean needProcess, String hint) {
                handler.handlePaymentResult(new Intent().putExtra("result", UNPAID));
            }
        });
    }

    public static void payWithCnp(Activity activity, Card card, String orderNo, int amount, PaymentHandler handler) {
        handler.handlePaymentResult(new Intent().putExtra("result", UNPAID));
    }

    static JSONObject order(String orderNo, int amount) throws JSONException {
        return new JSONObject().put("order_no", orderNo).put("amount", amount);
    }
}
