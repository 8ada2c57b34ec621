package com.pingplusplus.libone;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentManager;

import com.pingplusplus.libone.a.a;

public class PingppOnePayment {

    /**
     * Every channel flag starts false.
     */
    public static boolean SHOW_CHANNEL_WECHAT = false;

    public static boolean SHOW_CHANNEL_UPACP = false;

    public static boolean SHOW_CHANNEL_ALIPAY = false;

    public static boolean SHOW_CHANNEL_BFB = false;

    public static boolean SHOW_CHANNEL_JDPAY = false;

    public static boolean SHOW_CHANNEL_NOCARD = false;

    /**
     * 银联支付渠道的默认索引位置
     */
    public static int CHANNEL_UPACP_INDEX = 1;

    /**
     * 支付宝支付渠道的默认索引位置
     */
    public static int CHANNEL_ALIPAY_INDEX = 2;

    /**
     * 微信支付渠道的默认索引位置
     */
    public static int CHANNEL_WECHAT_INDEX = 3;

    /**
     * 百度钱包支付渠道的默认索引位置
     */
    public static int CHANNEL_BFB_INDEX = 4;

    /**
     * 京东支付渠道的默认索引位置
     */
    public static int CHANNEL_JDPAY_INDEX = 5;

    /**
     * 向 Your Ping++ Server SDK 请求的数据类型
     */
    public static String CONTENT_TYPE = "application/json";

    public static String CHANGE_URL = null;

    /**
     * Both manager overloads show the dialog under the same "pay_channel" tag, so lookups by tag
     * find it whichever overload opened it.
     */
    public static void createPayChannel(FragmentManager manager, String channels, String description, String payData, PayResultCallBack callBack) {
        a
                .a(channels, description, payData, callBack)
                .show(manager, "pay_channel");
    }

    /**
     * The framework FragmentManager only exists from API level 11, so this overload is marked for
     * Honeycomb and must not be called on older devices.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void createPayChannel(android.app.FragmentManager manager, String channels, String description, String payData, PayResultCallBack callBack) {
        j
                .a(channels, description, payData, callBack)
                .show(manager, "pay_channel");
    }

    /**
     * Same as the full overload with a null description, so the callee must accept a missing
     * description.
     */
    public static void createPayChannel(FragmentManager manager, String channels, String payData, PayResultCallBack callBack) {
        createPayChannel(manager, channels, null, payData, callBack);
    }

    /**
     * Framework variant of the short form; it also passes a null description.
     */
    public static void createPayChannel(android.app.FragmentManager manager, String channels, String payData, PayResultCallBack callBack) {
        createPayChannel(manager, channels, null, payData, callBack);
    }

}
