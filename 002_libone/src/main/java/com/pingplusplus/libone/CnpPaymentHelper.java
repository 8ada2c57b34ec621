/*
 * Forwards payments to PingppCnp. The constructor writes its settings into PingppCnp's static
 * fields, so it must run before either payWithCnp overload. Both overloads forward their arguments
 * unchanged and catch every exception.
 */
package com.pingplusplus.libone;

import android.app.Activity;

import com.pingplusplus.nocard.PingppCnp;
import com.pingplusplus.nocard.bean.Card;
import com.pingplusplus.nocard.minterface.PaymentHandler;

public class CnpPaymentHelper {
    /**
     * The fields are static, so the most recently constructed helper's settings apply to all
     * helpers.
     */
    public CnpPaymentHelper(final String chargeURL, final String appId, final String publishableKey, final boolean supportForeignCard) {
        PingppCnp.APP_ID = appId;
        PingppCnp.CHARGE_URL = chargeURL;
        PingppCnp.PUBLISHABLE_KEY = publishableKey;
        PingppCnp.SUPPORT_FOREIGN_CARD = supportForeignCard;
    }

    public void payWithCnp(Activity activity, String customer, String orderNo,
            int amount, PaymentHandler paymentHandler) {
        // A thrown exception never reaches the caller; only its stack trace is printed.
        try {
            PingppCnp.payWithCnp(activity, customer, orderNo, amount, paymentHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void payWithCnp(Activity activity, Card card, String orderNo, int amount,
            PaymentHandler paymentHandler) {
        // This overload takes a Card instead of a customer string, and catches exceptions the same
        // way.
        try {
            PingppCnp.payWithCnp(activity, card, orderNo, amount, paymentHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
