/*
 * Stand-in for the card SDK's payment entry (the SDK is the maker's and a billing service, so it is
 * not rebuilt). Adding a card asks the caller for the card operation and, once the caller goes on,
 * reports the JSON it went on with as the bound customer record. Paying with a card never pays.
 */
package com.pingplusplus.nocard;

import android.app.Activity;

import com.pingplusplus.nocard.bean.Card;
import com.pingplusplus.nocard.minterface.CardOperationCallback;
import com.pingplusplus.nocard.minterface.ResultCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class CnpPay {
    public static String CHANGE_URL;
    public static boolean SUPPORT_FOREIGN_CARD;

    public static void payWithCnp(Activity activity, String customer, String orderNo, int amount,
            final ResultCallBack callBack) throws JSONException {
        callBack.getBindToken(PingppCnp.BIND_CARD, PingppCnp.order(orderNo, amount), new CardOperationCallback() {
            @Override
            public void continueOperation(String json, boolean needProcess, String hint) {
                try {
                    callBack.payResult(new JSONObject(json), true);
                } catch (JSONException e) {
                    callBack.payResult(null, false);
                }
            }
        });
    }

    public static void pay(Activity activity, Card card, String orderNo, int amount, ResultCallBack callBack)
            throws JSONException {
        callBack.payResult(PingppCnp.order(orderNo, amount).put("result", PingppCnp.UNPAID), false);
    }
}
