/*
 * Holds the library's global settings as public static fields, and opens the payment chooser as a
 * dialog fragment. CONTENT_TYPE is what PayActivity.postCharge sends as the Content-Type of each
 * charge request. The four createPayChannel overloads pair a support-library or framework
 * FragmentManager with its own dialog class, and the shorter forms delegate with a null customer.
 */
package com.pingplusplus.libone;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentManager;

import com.pingplusplus.nocard.minterface.PaymentHandler;

public class PingppOne {

    public static boolean wechatEnabled = false;

    public static boolean upacpEnabled = false;

    public static boolean alipayEnabled = false;

    public static boolean bfbEnabled = false;

    public static boolean jdpayEnabled = false;

    public static boolean cardEnabled = false;

    /**
     * 银联支付渠道的默认索引位置
     */
    public static int upacpOrder = 1;

    /**
     * 支付宝支付渠道的默认索引位置
     */
    public static int alipayOrder = 2;

    /**
     * 微信支付渠道的默认索引位置
     */
    public static int wechatOrder = 3;

    /**
     * 百度钱包支付渠道的默认索引位置
     */
    public static int bfbOrder = 4;

    /**
     * 京东支付渠道的默认索引位置
     */
    public static int jdpayOrder = 5;

    /**
     * 向 Your Ping++ Server SDK 请求的数据类型
     */
    public static String CONTENT_TYPE = "application/json";

    public static String cnpChangeUrl = null;

    public static boolean SUPPORT_FOREIGN_CARD = false;

    public static String APP_ID = null;

    public static String PUBLISHABLE_KEY = null;

    /**
     * Shows the dialog under the tag "pay_channel", the same tag the framework overload uses.
     */
    public static void createPayChannel(FragmentManager manager, String bill, String customer, String url, PaymentHandler handler) {
        PayChannelDialog
                .newInstance(bill, customer, url, handler)
                .show(manager, "pay_channel");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void createPayChannel(android.app.FragmentManager manager, String bill, String customer, String url, PaymentHandler handler) {
        // PayWayDialog is a different class from the PayChannelDialog that the support overload
        // shows, so a change to the chooser may be needed in both.
        com.pingplusplus.libone.paydialog.PayWayDialog
                .newInstance(bill, customer, url, handler)
                .show(manager, "pay_channel");
    }

    /**
     * Same as the full overload with a null customer, so the callee must accept a missing
     * customer.
     */
    public static void createPayChannel(FragmentManager manager, String bill, String url, PaymentHandler handler) {
        // The static type of manager selects the support-library five-argument overload, so this
        // form shows PayChannelDialog.
        createPayChannel(manager, bill, null, url, handler);
    }

    /**
     * Framework variant of the short form; it also passes a null customer.
     */
    public static void createPayChannel(android.app.FragmentManager manager, String bill, String url, PaymentHandler handler) {
        // Here the framework manager selects the framework overload, which shows PayWayDialog.
        createPayChannel(manager, bill, null, url, handler);
    }

}
