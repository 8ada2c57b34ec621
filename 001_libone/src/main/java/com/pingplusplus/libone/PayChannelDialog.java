/*
 * Shows a bottom-anchored dialog listing the enabled payment channels and the customer's saved
 * cards, sorted, and routes a tap to the matching payment flow. Wallet channels go to
 * PayActivity.CallPayActivity with this dialog as PayResultListener, while card rows go to CnpPay
 * with this dialog as ResultCallBack. The outcome accumulates in result, which starts as a
 * user-cancel Intent and is handed to the static paymentHandler in onDestroy (not when the host is
 * only being recreated for a configuration change). channelClickable
 * blocks further taps until a flow reports back, and the static dismissOnResume lets another
 * screen close the dialog when it resumes.
 */
package com.pingplusplus.libone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pingplusplus.android.PingppDataCollection;
import com.pingplusplus.android.PingppObject;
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

public class PayChannelDialog extends DialogFragment
        implements AdapterView.OnItemClickListener, PayResultListener, ResultCallBack {
	
	/**
	 * bill is the charge JSON that card flows read amount and order_no from, customer is the JSON
	 * parsed into cards, and url is passed on to PayActivity.
	 */
	private String url, bill,customer, customerId ,defaultSourceId;
    private ListView listView;
    private ChannelAdapter adapter;
    private List<ChannelBean> channels;
    /**
     * Static copies of the PingppOne switches, refreshed by every initChannels call; rows whose
     * switch is false are removed from the list.
     */
    public static boolean wechatEnabled, upacpEnabled, alipayEnabled,bfbEnabled,jdpayEnabled,cardEnabled;
    private static int upacpOrder, alipayOrder, wechatOrder, bfbOrder, jdpayOrder;
    private List<Card> cards;
    /**
     * Static and shared by all instances: newInstance overwrites it, and onAttach fills it from
     * the host activity only while it is still null. onDestroy clears it when it is the host
     * activity, so a recreated host takes its place.
     */
    public static PaymentHandler paymentHandler;
    private Intent result;
    /**
     * Set by SuccessCloseListener and consumed once by the next onResume, which clears it and
     * dismisses.
     */
    public static boolean dismissOnResume;
    /**
     * Stops a second tap from starting another flow; it is reset by the result callbacks, the card
     * branches and a permission denial.
     */
    private boolean channelClickable = true;
    /**
     * Channel id, "upacp" or "bfb", to launch once READ_PHONE_STATE is granted.
     */
    private String pendingChannel;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each attach starts a fresh data-collection session, which onDestroy sends and then
        // clears.
        PingppObject.getInstance().dataCollection = new PingppDataCollection(activity);
        PingppObject.getInstance().dataCollection.sdkType = 1;
        PingppObject.getInstance().isOne = true;

        // The host activity becomes the handler only when none was supplied; a host that is not a
        // PaymentHandler leaves it null, and onDestroy then skips delivery.
        if (paymentHandler == null) {
            try {
                paymentHandler = (PaymentHandler) activity;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * The three strings are stored as fragment arguments so onCreate can read them back after
     * recreation, while the handler goes into the static field, so the latest newInstance call
     * wins for every instance.
     */
    public static PayChannelDialog newInstance(String bill, String customer, String url, PaymentHandler handler) {

        PayChannelDialog f = new PayChannelDialog();

        Bundle args = new Bundle();

        args.putString("bill",bill);
        args.putString("url",url);
        args.putString("customer",customer);

        f.setArguments(args);
        paymentHandler = handler;
        return f;
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // get args
	    Bundle args = getArguments();
	    this.url = args.getString("url");
	    this.bill = args.getString("bill");
        this.customer = args.getString("customer");
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme and the window animation are looked up by name, and the window is stretched to
        // full width and pinned to the bottom of the screen.
        int theme = ResourceHelper.getResourceId(getActivity(), "style", "CustomPayDialog");
        Dialog dialog = new Dialog(getActivity(), theme);   
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceHelper.getResourceId(getActivity(), "layout", "fragment_pay_way_dialog"));
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
    
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setWindowAnimations(ResourceHelper.getResourceId(getActivity(), "style", "mystyle"));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view becomes the dialog's content, which is why the list is bound later in
        // onViewCreated.
        return inflater.inflate(ResourceHelper.getResourceId(getActivity(), "layout", "fragment_pay_way_dialog"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init channels
	    initChannels();
        
        // init views
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (dismissOnResume) {
            dismissOnResume = false;
            this.dismiss();
        }
    }


    /**
     * Snapshots the switches and order values, builds the list from the customer JSON, and resets
     * result to the cancel default, so a dialog closed without any flow reports RESULT_CANCELED.
     */
    public void initChannels() {
        // get enabled channels
        upacpEnabled = PingppOne.upacpEnabled;
        alipayEnabled = PingppOne.alipayEnabled;
        wechatEnabled = PingppOne.wechatEnabled;
        bfbEnabled = PingppOne.bfbEnabled;
        jdpayEnabled = PingppOne.jdpayEnabled;
        cardEnabled = PingppOne.cardEnabled;
        // get channel order
        alipayOrder = PingppOne.alipayOrder;
        upacpOrder = PingppOne.upacpOrder;
        wechatOrder = PingppOne.wechatOrder;
        bfbOrder = PingppOne.bfbOrder;
        jdpayOrder = PingppOne.jdpayOrder;

        // init channels
        channels = new ArrayList<>();
        // channels must exist before this call, which clears and refills it in place, so the
        // adapter keeps holding the same list.
        buildChannelList(customer);

	    // new channel adapter
	    adapter = new ChannelAdapter(getActivity(), channels);

        // init result
        result = new Intent();
        result.putExtra("result", "user cancel");
        result.putExtra("code", Activity.RESULT_CANCELED);


    }

    /**
     * Needs the adapter from initChannels, because the list gets the adapter before
     * adjustListHeight measures rows through it, and that method does nothing when no adapter is
     * set.
     */
    public void bindViews(View view) {
        // get channel list
        listView = (ListView)view.findViewById(ResourceHelper.getResourceId(getActivity(), "id", "lv_pay_channel"));
        // set data source
        listView.setAdapter(adapter);        
        // set the list height
        adjustListHeight(listView);    
        // set item click listener
        listView.setOnItemClickListener(this);
    }

    /**
     * Matches the tapped name against the channels' string resource names, and card rows are
     * recognized by their "****" prefix. upacp and bfb first need
     * READ_PHONE_STATE, and the channel waits in pendingChannel while the request is shown.
     */
    private void onChannelSelected(String channelName) {
        // call CallPayActivity
        if ("pingpp_alipay".equals(channelName)) {
            // alipay

            PayActivity.CallPayActivity(getActivity(), bill, url, "alipay", this);

        } else if ("pingpp_upacp".equals(channelName)) {
            // upacp
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                pendingChannel = "upacp";
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                PayActivity.CallPayActivity(getActivity(), bill, url, "upacp", this);
            }
        } else if ("pingpp_wechat".equals(channelName)) {

            // wxpay

            PayActivity.CallPayActivity(getActivity(), bill, url, "wx", this);

        } else if ("pingpp_bfb".equals(channelName)) {

            // bfb
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                pendingChannel = "bfb";
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                PayActivity.CallPayActivity(getActivity(), bill, url, "bfb", this);
            }
        } else if ("pingpp_jdpay_wap".equals(channelName)) {

            // jdpay

            PayActivity.CallPayActivity(getActivity(), bill, url, "jdpay_wap",  this);

        } else if ("pingpp_add_new_card".equals(channelName)) {

            // new card
            channelClickable = true;
            // Copies the shared change URL and foreign-card switch into CnpPay before each card
            // flow.
            CnpPay.CHANGE_URL = PingppOne.cnpChangeUrl;
            CnpPay.SUPPORT_FOREIGN_CARD = PingppOne.SUPPORT_FOREIGN_CARD;
            int amount = 0;
            String orderNo = null;
            // amount and order_no come from bill; if bill does not parse, amount stays 0 and
            // orderNo null, and the flow starts anyway.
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
            channelClickable = true;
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
            for (Card savedCard : cards) {
                // substring(4) strips the "****" prefix, so "****1234" matches the card whose last
                // four digits are 1234; with no match card stays null.
                if (channelName.substring(4).equals(savedCard.getLats4())) {
                    card = savedCard;
                    break;
                }
            }

            try {
                // The dialog is hidden rather than dismissed, so it stays alive to receive
                // payResult.
                this.getDialog().hide();
                CnpPay.pay(getActivity(), card, orderNo, amount, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums the measured height of every row, and if that fits in half the screen the list gets the
     * sum plus dividers, otherwise exactly half. For example, on a 1920-pixel screen five
     * 120-pixel rows with 2-pixel dividers give 600 + 8 = 608.
     */
    private void adjustListHeight(ListView listView) {
        int totalHeight = 0;
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        LayoutParams params = listView.getLayoutParams();
        if(totalHeight <= getScreenHeight(getActivity()) / 2) {
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        } else {
            params.height = getScreenHeight(getActivity()) / 2;
        }
        listView.setLayoutParams(params);
    }

    /**
     * Returns the default display's height in pixels from the window manager's metrics.
     */
    private int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager)context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

	/**
	 * Receives PayActivity's outcome and keeps it as result for onDestroy, closing the dialog only
	 * on RESULT_OK and leaving it open for another try otherwise. The Intent must carry extras
	 * with an int "code".
	 */
	@Override
	public void onPayResult(Intent intent) {
        channelClickable = true;

        int resultCode = intent.getExtras().getInt("code");
        result = intent;

        if (resultCode == Activity.RESULT_OK) {
            this.getDialog().dismiss();
        }
	}

    /**
     * Runtime permission results arrive here because requestPermissions was called on the fragment
     * itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Request code 1 is the only one used. On grant the waiting pendingChannel is launched, and on
     * denial or cancellation (empty grantResults) a toast is shown and taps are enabled again.
     */
    private void handlePermissionResult(int requestCode,int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do your call
                    PayActivity.CallPayActivity(getActivity(), bill, url, pendingChannel, this);
                } else {
                    // permission denied
                    Toast.makeText(getActivity(),"没有权限",Toast.LENGTH_SHORT).show();
                    channelClickable = true;
                }
                return;
            }
        }
    }

    /**
     * Delivers result once per dialog, whichever path closed it, then flushes the collected data
     * and ends the session. The handler sees either the cancel default, a PayActivity Intent,
     * code 2 from a failed card flow, or success from a paid card. A configuration change
     * delivers nothing, as the recreated dialog reports instead.
     */
    @Override
	public void onDestroy() {

        if (paymentHandler != null && !getActivity().isChangingConfigurations()) {
            paymentHandler.handlePaymentResult(result);
        }
        if (paymentHandler == getActivity()) {
            paymentHandler = null;
        }
        if(PingppObject.getInstance().dataCollection!=null){
            PingppObject.getInstance().dataCollection.sendToServer();
            PingppObject.getInstance().isOne = false;
            PingppObject.getInstance().dataCollection=null;
        }
        super.onDestroy();

	}


	/**
	 * The first tap disables further taps, and position indexes the sorted, filtered channels list
	 * that the adapter shows.
	 */
	@Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (channelClickable) {
            channelClickable = false;
            ChannelBean item = channels.get(position);
            this.onChannelSelected(item.getChannelName());
        }
    }

    /**
     * Handles the CnpPay result. Failure sets code 2 with the JSON text and dismisses. Success
     * while the dialog is hidden for a saved-card payment sets ("success", 1) and dismisses;
     * otherwise success treats the JSON as a customer record and rebuilds the list from it, so new
     * cards appear.
     */
    @Override
    public void payResult(JSONObject result, boolean status) {
        if (!status) {
            this.result.putExtra("code", 2);
            if (result != null) {
                this.result.putExtra("result", result.toString());
            }
            this.getDialog().dismiss();

        } else if (!this.getDialog().isShowing()) {
            this.result.putExtra("result", "success");
            this.result.putExtra("code", 1);
            this.getDialog().dismiss();
        } else {
            this.buildChannelList(result.toString());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes card-token requests straight to paymentHandler, which must be set by the time CnpPay
     * calls back.
     */
    @Override
    public void getBindToken(int resultCode, JSONObject result, CardOperationCallback callback) {
            paymentHandler.handleCardOperation(resultCode, result, callback);

    }

    /**
     * Reads id, default_source and sources.data from the customer JSON into Card objects;
     * getString throws when default_source is missing, which leaves cards as it was.
     */
    private void buildChannelList(String customerJson) {

        try {
            if(customerJson!=null) {
                JSONObject jsonObject = new JSONObject(customerJson);
                customerId = jsonObject.optString("id");
                defaultSourceId = jsonObject.getString("default_source");
                JSONObject sources = jsonObject.optJSONObject("sources");
                JSONArray data = sources.optJSONArray("data");
                cards = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    Card card = new Card();
                    JSONObject source = data.optJSONObject(i);
                    card.setId(source.optString("id"));
                    card.setLats4(source.optString("last4"));
                    card.setFunding(source.optString("funding"));
                    card.setBrand(source.optString("brand"));
                    card.setBank(source.optString("bank"));
                    cards.add(card);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // build channels
        channels.clear();
        // The wallet rows are always added here and then filtered further down by their enabled
        // switch, using order values taken from PingppOne.
        channels.add(new ChannelBean("pingpp_alipay", "pingpp_alipay",
                alipayOrder, alipayEnabled));
        channels.add(new ChannelBean("pingpp_wepay", "pingpp_wechat",
                wechatOrder, wechatEnabled));
        channels.add(new ChannelBean("pingpp_baidupay", "pingpp_bfb",
                bfbOrder, bfbEnabled));
        channels.add(new ChannelBean("pingpp_jingdongpay", "pingpp_jdpay_wap",
                jdpayOrder, jdpayEnabled));
        channels.add(new ChannelBean("pingpp_unipay", "pingpp_upacp",
                upacpOrder, upacpEnabled));
        // The card whose toString contains defaultSourceId gets order 0, and every other card gets
        // the current list size plus one, so with five wallets the first such card gets 6. Each
        // icon is looked up as a drawable named after the card's bank.
        if(cards!=null) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).toString().contains(defaultSourceId)) {
                    channels.add(new ChannelBean(cards.get(i).getBank(),
                            "****" + cards.get(i).getLats4(), 0, cardEnabled));

                } else {
                    channels.add(new ChannelBean(cards.get(i).getBank(),
                            "****" + cards.get(i).getLats4(), channels.size() + 1, cardEnabled));
                }
            }
        }
            // The add-card row follows the cards with the list size as its order, or takes order 0
            // when there are no cards.
            if(cards!=null&&cards.size()>0){
            channels.add(new ChannelBean("pingpp_nocard",
                    "pingpp_add_new_card", channels.size(), cardEnabled));
        }else{
            channels.add(new ChannelBean("pingpp_nocard",
                    "pingpp_add_new_card", 0, cardEnabled));

            }
        // remove unenabled channels
        for (int i = 0; i < channels.size(); i++) {
            // i-- after a removal rechecks the index the next item has shifted into; without it,
            // adjacent disabled items would be skipped. The sort afterwards uses ChannelBean's
            // natural ordering.
            if (!channels.get(i).isShow()) {
                channels.remove(channels.get(i));
                i--;
            }
        }

        // ordering channels
        Collections.sort(channels);
    }

}
