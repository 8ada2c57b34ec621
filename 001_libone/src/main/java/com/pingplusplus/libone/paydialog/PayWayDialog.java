/*
 * Shows a bottom-anchored dialog that lists payment channels and saved cards, runs the payment the
 * user taps, and reports the outcome to a PaymentHandler. newInstance stores the bill, customer
 * and url strings as arguments and sets the static handler. onCreate reads those arguments, and
 * onViewCreated builds the channel list (initData, then initListView). Wallet channels are paid
 * through PayActivity and come back via onPayResult; card payments go through CnpPay and come back
 * via payResult and getBindToken. Each path writes into the shared result Intent, which onDestroy
 * passes to the handler.
 */
package com.pingplusplus.libone.paydialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pingplusplus.android.PingppDataCollection;
import com.pingplusplus.android.PingppObject;
import com.pingplusplus.libone.PayActivity;
import com.pingplusplus.libone.PingppOne;
import com.pingplusplus.libone.ChannelBean;
import com.pingplusplus.libone.ChannelAdapter;
import com.pingplusplus.libone.ResourceHelper;
import com.pingplusplus.libone.PayResultListener;
import com.pingplusplus.nocard.CnpPay;
import com.pingplusplus.nocard.bean.Card;
import com.pingplusplus.nocard.minterface.CardOperationCallback;
import com.pingplusplus.nocard.minterface.PaymentHandler;
import com.pingplusplus.nocard.minterface.ResultCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own list click listener, its own PayResultListener for PayActivity, and its
 * own ResultCallBack for CnpPay, so every callback lands on this instance.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PayWayDialog extends DialogFragment implements AdapterView.OnItemClickListener, PayResultListener, ResultCallBack {
    /**
     * The flags are static, so all instances share them, and initData overwrites them from
     * PingppOne on every build.
     */
    public static boolean wechatEnabled;
    public static boolean upacpEnabled;
    public static boolean alipayEnabled;
    public static boolean bfbEnabled;
    public static boolean jdEnabled;
    public static boolean cardEnabled;
    /**
     * These are the order values passed to each wallet ChannelBean before the list is sorted.
     */
    private static int alipayOrder;
    private static int wechatOrder;
    private static int upacpOrder;
    private static int bfbOrder;
    private static int jdOrder;
    private String url;
    /**
     * bill is expected to be JSON; its "amount" and "order_no" are read for card payments.
     */
    private String bill;
    private String defaultSource;
    private String customerId;
    private List<ChannelBean> channels;
    private List<Card> cards;
    /**
     * customer is the customer JSON that parseSources reads for the id, default_source and
     * sources.data.
     */
    private String customer;
    private ListView listView;
    /**
     * Starts as a cancel result, is replaced or amended by the payment callbacks, and is delivered
     * in onDestroy.
     */
    private Intent result;
    private ChannelAdapter channelAdapter;
    /**
     * Blocks a second tap while a payment is starting; onPayResult and the card branches set it
     * back to true.
     */
    private boolean itemClickEnabled = true;
    /**
     * Static, so the last newInstance call or attaching activity sets it for every instance.
     */
    public static PaymentHandler paymentHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        PingppObject.getInstance().dataCollection = new PingppDataCollection(activity);
        PingppObject.getInstance().dataCollection.sdkType = 1;
        PingppObject.getInstance().isOne = true;
        // This fallback runs only when newInstance gave no handler; a host that does not implement
        // PaymentHandler leaves it null after printing the ClassCastException.
        if (paymentHandler == null) {
            try {
                paymentHandler = (PaymentHandler) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The strings go into the argument Bundle so they survive fragment recreation, while the
     * handler cannot go in a Bundle and is kept in the static field instead.
     */
    public static PayWayDialog newInstance(String bill, String customer, String url,
                                           PaymentHandler handler) {
        PayWayDialog fragment = new PayWayDialog();
        Bundle args = new Bundle();
        args.putString("bill", bill);
        args.putString("url", url);
        args.putString("customer", customer);
        fragment.setArguments(args);
        paymentHandler = handler;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires the fragment to be created through newInstance, because otherwise
        // getArguments returns null.
        Bundle arg = getArguments();
        url = arg.getString("url");
        bill = arg.getString("bill");
        customer = arg.getString("customer");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog builder = new Dialog(getActivity(), ResourceHelper.getResourceId(getActivity(), "style", "CustomPayDialog"));
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(ResourceHelper.getResourceId(getActivity(), "layout", "fragment_pay_way_dialog"));

        builder.setCanceledOnTouchOutside(true);
        Window window = builder.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // The dialog is pinned to the bottom of the screen at full width, and its open and close
        // animation comes from the "mystyle" resource.
        wl.gravity = Gravity.BOTTOM;
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setWindowAnimations(ResourceHelper.getResourceId(getActivity(), "style", "mystyle"));
        return builder;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(ResourceHelper.getResourceId(getActivity(), "layout", "fragment_pay_way_dialog"),
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData must run first, because initListView attaches the adapter that initData
        // creates.
        initData();
        initListView(view);
    }

    /**
     * This is a one-shot request: the next instance that resumes clears the flag and dismisses
     * itself.
     */
    public static boolean dismissOnResume = false;

    @Override
    public void onResume() {
        super.onResume();
        if (dismissOnResume) {
            dismissOnResume = false;
            dismiss();
        }
    }

    public void initData() {
        upacpEnabled = PingppOne.upacpEnabled;
        alipayEnabled = PingppOne.alipayEnabled;
        wechatEnabled = PingppOne.wechatEnabled;
        bfbEnabled = PingppOne.bfbEnabled;
        jdEnabled = PingppOne.jdpayEnabled;
        cardEnabled = PingppOne.cardEnabled;
        alipayOrder = PingppOne.alipayOrder;
        upacpOrder = PingppOne.upacpOrder;
        wechatOrder = PingppOne.wechatOrder;
        bfbOrder = PingppOne.bfbOrder;
        jdOrder = PingppOne.jdpayOrder;
        // channels must exist before parseSources, which clears the list and refills it.
        channels = new ArrayList<>();
        parseSources(customer);
        channelAdapter = new ChannelAdapter(getActivity(), channels);
        // The default result is "user cancel" with code RESULT_CANCELED (0), so closing the dialog
        // without paying reports a cancel.
        result = new Intent();
        result.putExtra("result", "user cancel");
        result.putExtra("code", Activity.RESULT_CANCELED);
    }

    public void initListView(View view) {
        listView = (ListView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "id", "lv_pay_channel"));
        listView.setAdapter(channelAdapter);
        // This runs after setAdapter, because adjustListHeight measures the items through the
        // list's adapter.
        adjustListHeight(listView);
        listView.setOnItemClickListener(this);
    }

    /**
     * Wallet branches leave itemClickEnabled false until onPayResult arrives. Card branches turn
     * it back on at once, because CnpPay reports through payResult instead.
     */
    private void onChannelChosen(String channelName) {
        // Channels are matched by their string resource name, and saved cards by the "****"
        // card pattern.
        if ("pingpp_alipay".equals(channelName)) {
           //支付宝
            PayActivity.CallPayActivity(getActivity(), bill, url, "alipay", this);
        } else if ("pingpp_upacp".equals(channelName)) {
            //银联
            PayActivity.CallPayActivity(getActivity(), bill, url, "upacp", this);
        } else if ("pingpp_wechat".equals(channelName)) {
            //微信
            PayActivity.CallPayActivity(getActivity(), bill, url, "wx", this);
        } else if ("pingpp_bfb".equals(channelName)) {
            //百付宝
            PayActivity.CallPayActivity(getActivity(), bill, url, "bfb", this);
        } else if ("pingpp_jdpay_wap".equals(channelName)) {
            //京东支付
            PayActivity.CallPayActivity(getActivity(), bill, url, "jdpay_wap", this);
        } else if ("pingpp_add_new_card".equals(channelName)) {
            //添加新卡
            itemClickEnabled = true;
            CnpPay.CHANGE_URL = PingppOne.cnpChangeUrl;
            CnpPay.SUPPORT_FOREIGN_CARD = PingppOne.SUPPORT_FOREIGN_CARD;
            // If bill is not valid JSON, amount stays 0 and orderNo stays null. If the keys are
            // missing, optInt gives 0 and optString gives "".
            int amount = 0;
            String orderNo = null;
            try {
                JSONObject json = new JSONObject(bill);
                amount = json.optInt("amount");
                orderNo = json.optString("order_no");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                CnpPay.payWithCnp(getActivity(), customer, orderNo, amount, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (channelName.contains("****")) {
            itemClickEnabled = true;
            CnpPay.CHANGE_URL = PingppOne.cnpChangeUrl;
            CnpPay.SUPPORT_FOREIGN_CARD = PingppOne.SUPPORT_FOREIGN_CARD;
            int amount = 0;
            String orderNo = null;
            try {
                JSONObject json = new JSONObject(bill);
                amount = json.optInt("amount");
                orderNo = json.optString("order_no");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Card card = null;
            for (Card aCard : cards) {
                // The card entry's name is "****" plus the last four digits, so substring(4)
                // strips the asterisks: "****1234" gives "1234". If nothing matches, card stays
                // null.
                if (channelName.substring(4).equals(aCard.getLats4())) {
                    card = aCard;
                    break;
                }
            }
            try {
                // The dialog is hidden rather than dismissed, so payResult can tell that a
                // saved-card payment finished by checking isShowing.
                getDialog().hide();
                CnpPay.pay(getActivity(), card, orderNo, amount, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Sizes the list to its content, capped at half the screen height.
    private void adjustListHeight(ListView listview) {
        // With no adapter there is nothing to measure, and the height is left alone.
        ListAdapter mAdapter = listview.getAdapter();
        if (mAdapter == null) {
            return;
        }

        int height = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, listview);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        // For example, 6 rows of 150px give 900px; on a 1920px screen the cap is 960, so the
        // height becomes 900 plus 5 divider heights. With 7 rows the total is 1050, which exceeds
        // the cap, so the list is set to 960 and scrolls. Dividers are not counted in the
        // comparison.
        if (height <= getScreenHeight(getActivity()) / 2)
            params.height = height + (listview.getDividerHeight() * (mAdapter.getCount() - 1));
        else
            params.height = getScreenHeight(getActivity()) / 2;
        listview.setLayoutParams(params);
    }


    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        // heightPixels is the height of the default display in pixels, read from its current
        // DisplayMetrics.
        return metric.heightPixels;
    }

    @Override
    public void onPayResult(Intent result) {
        itemClickEnabled = true;
        int code = result.getExtras().getInt("code");
        this.result = result;
        if (code == -1) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The handler receives a result here unless the host is only being recreated for a
        // configuration change, whose recreated dialog reports instead. It is "user cancel" with
        // code 0 unless onPayResult or payResult replaced it first. A host activity acting as the
        // handler is released, so a recreated host takes its place in onAttach.
        if (paymentHandler != null && !getActivity().isChangingConfigurations())
            paymentHandler.handlePaymentResult(result);
        // The handler is released only when it is the host activity itself; a handler passed to
        // newInstance stays set.
        if (paymentHandler == getActivity())
            paymentHandler = null;
        // The data collector set up in onAttach is sent and cleared here, and PingppObject's isOne
        // is reset.
        if (PingppObject.getInstance().dataCollection != null) {
            PingppObject.getInstance().dataCollection.sendToServer();
            PingppObject.getInstance().isOne = false;
            PingppObject.getInstance().dataCollection = null;
        }
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes channels, which is the adapter's list after parseSources has filtered
        // and sorted it.
        if (itemClickEnabled) {
            itemClickEnabled = false;
            onChannelChosen(channels.get(i).getChannelName());
        }
    }

    @Override
    public void payResult(JSONObject result, boolean success) {

        if (!success) {
            this.result.putExtra("code", 2);
            this.result.putExtra("result", result.toString());
            getDialog().dismiss();
        } else if (!getDialog().isShowing()) {
            // A saved card was paid while the dialog was hidden for its payment.
            this.result.putExtra("result", "success");
            this.result.putExtra("code", 1);
            getDialog().dismiss();
        } else {
            parseSources(result.toString());
            channelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void getBindToken(int type, JSONObject bean, CardOperationCallback callback) {
        paymentHandler.handleCardOperation(type, bean, callback);
    }

    /**
     * A null customer leaves cards unchanged, so only the wallets and the add-card entry are
     * listed. A JSONException before cards is reassigned also keeps the previous cards.
     */
    private void parseSources(String customerJson) {

        try {
            if (customerJson != null) {
                JSONObject object = new JSONObject(customerJson);
                customerId = object.optString("id");
                defaultSource = object.getString("default_source");
                object = object.optJSONObject("sources");
                JSONArray data = object.optJSONArray("data");
                cards = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    Card card = new Card();
                    JSONObject mJSONObj = data.optJSONObject(i);
                    card.setId(mJSONObj.optString("id"));
                    card.setLats4(mJSONObj.optString("last4"));
                    card.setFunding(mJSONObj.optString("funding"));
                    card.setBrand(mJSONObj.optString("brand"));
                    card.setBank(mJSONObj.optString("bank"));
                    cards.add(card);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is rebuilt from scratch on every call, so payResult can refresh it in place for
        // the same adapter.
        channels.clear();

        // The second argument is the name that onChannelChosen matches; the fourth decides whether
        // the entry survives the filter below.
        channels.add(new ChannelBean("pingpp_alipay",
                "pingpp_alipay", alipayOrder, alipayEnabled));
        channels.add(new ChannelBean("pingpp_wepay",
                "pingpp_wechat", wechatOrder, wechatEnabled));
        channels.add(new ChannelBean("pingpp_baidupay",
                "pingpp_bfb", bfbOrder, bfbEnabled));
        channels.add(new ChannelBean("pingpp_jingdongpay",
                "pingpp_jdpay_wap", jdOrder, jdEnabled));
        channels.add(new ChannelBean("pingpp_unipay",
                "pingpp_upacp", upacpOrder, upacpEnabled));
        if (cards != null) {
            for (int i = 0; i < cards.size(); i++) {
                // The default card gets order 0. Each other card gets the list size at that moment
                // plus 1: after the 5 wallets, a non-default card gets 6, and the next one gets 7.
                if (cards.get(i).toString().contains(defaultSource)) {
                    channels.add(new ChannelBean(cards.get(i).getBank(),
                            "****" + cards.get(i).getLats4(), 0, cardEnabled));
                } else {
                    channels.add(new ChannelBean(cards.get(i).getBank(),
                            "****" + cards.get(i).getLats4(), channels.size() + 1, cardEnabled));
                }
            }
        }
        // The add-card entry goes after the cards when there are any, and takes order 0 when there
        // are none.
        if (cards != null && cards.size() > 0)
            channels.add(new ChannelBean("pingpp_nocard",
                    "pingpp_add_new_card", channels.size(), cardEnabled));
        else
            channels.add(new ChannelBean("pingpp_nocard",
                    "pingpp_add_new_card", 0, cardEnabled));

        // i is decremented after a removal, because the next entry shifts into index i and would
        // otherwise be skipped.
        for (int i = 0; i < channels.size(); i++) {
            if (!channels.get(i).isShow()) {
                channels.remove(channels.get(i));
                i--;
            }
        }
        // The final order comes from ChannelBean's own compareTo.
        Collections.sort(channels);
    }
}
