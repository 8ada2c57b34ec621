/*
 * Shows a bottom popup of payment channels and starts a payment for the row the user taps. The
 * constructor copies the channel list, starts a thread that sets up the shared data-collection
 * state on PingppObject, and builds the popup in initView, after which show() displays it. A tap
 * reaches payByChannel, which sends wallet-style channels to PayActivity with this object as the
 * result listener, and sends saved cards and the add-new-card row to CnpPaymentHelper with
 * nocardHandler. Each outcome is stored in resultIntent, and onDismiss passes it to the caller's
 * PaymentHandler and flushes the collected data. loadCards rebuilds the card rows from card JSON
 * and re-sorts the list.
 */
package com.pingplusplus.libone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pingplusplus.android.PingppDataCollection;
import com.pingplusplus.android.PingppLog;
import com.pingplusplus.android.PingppObject;
import com.pingplusplus.nocard.bean.Card;
import com.pingplusplus.nocard.minterface.CardOperationCallback;
import com.pingplusplus.nocard.minterface.PaymentHandler;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pingpp 渠道选择器
 */

public class PayWayDialog implements PopupWindow.OnDismissListener,PayResultListener{
    private Activity activity;

    private String orderJson;

    private String url;

    private ListView listView;

    private View anchorView;

    private PopupWindow popupWindow;

    private PaymentHandler paymentHandler;

    /**
     * Shallow copy of the caller's list, shared with the adapter; loadCards and addChannel change
     * it in place.
     */
    private ArrayList<ChannelBean> channels;

    private ChannelAdapter adapter;

    private String cardsJson;

    private ArrayList<Card> cards;

    /**
     * Starts as a "user cancel" result with code 0 and is replaced when a payment reports a
     * result; whatever it holds at dismissal is what the caller receives.
     */
    private Intent resultIntent;

    private PaymentHandler nocardHandler;

    /**
     * Reloads the cards from the JSON a card operation returns and then forwards it to
     * cardCallback.
     */
    private CardOperationCallback innerCallback;

    /**
     * Callback captured from the latest card operation; innerCallback forwards to it, so
     * handleCardOperation must have run before innerCallback fires.
     */
    private CardOperationCallback cardCallback;

    private boolean itemClickEnabled = true;

    public PayWayDialog(Activity activity,String orderJson,String url,String cardsJson,
                        ArrayList<ChannelBean> channelBeans,PaymentHandler paymentHandler) {
        this.activity = activity;
        this.orderJson = orderJson;
        this.url = url;
        this.paymentHandler = paymentHandler;
        this.cardsJson = cardsJson;
        // clone copies only the list, so adding or removing rows leaves the caller's list
        // untouched while the ChannelBean objects themselves stay shared.
        this.channels = (ArrayList<ChannelBean>) channelBeans.clone();
        // Runs alongside initView; onDismiss checks dataCollection for null before using it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PingppObject.getInstance().dataCollection = new PingppDataCollection(activity);
                PingppObject.getInstance().dataCollection.sdkType = 1;
                PingppObject.getInstance().isOne = true;
            }
        }).start();
         initView();
    }



    private void initView() {
        View view = LayoutInflater.from(activity).inflate(ResourceHelper.getResourceId(activity,"layout","fragment_pay_way_dialog"), null);
        // The last argument makes the popup focusable, so it takes input focus while it is shown.
        popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(ResourceHelper.getResourceId(activity,"style","mystyle"));
        popupWindow.setOnDismissListener(this);
        // The activity's content view serves as the anchor, and show() places the popup at its
        // bottom edge.
        anchorView = activity.findViewById(android.R.id.content);
        listView = (ListView)view.findViewById(ResourceHelper.getResourceId(activity,"id","lv_pay_channel"));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Blocks repeated taps while a payment is in progress; it is enabled again in
                // onPayResult or right away for card channels.
                if (itemClickEnabled){
                    itemClickEnabled = false;
                    payByChannel(channels.get(position).getChannelName());
                }
            }
        });
        // Saved cards are parsed only when the caller included the add-new-card channel.
        boolean isUseNoCard = false;
        for (ChannelBean channel : channels){
            if ("pingpp_add_new_card".equals(channel.getChannelName())){
                isUseNoCard = true;
                break;
            }
        }
        if (isUseNoCard){
            loadCards(cardsJson);
        }

        // Created after loadCards so the card rows are already in the list when adjustListHeight
        // measures the rows.
        adapter = new ChannelAdapter(activity,channels);
        listView.setAdapter(adapter);
        // Has to follow setAdapter, because adjustListHeight reads the adapter and does nothing
        // when none is set.
        adjustListHeight(listView);
        resultIntent = new Intent();
        resultIntent.putExtra("result","user cancel");
        resultIntent.putExtra("code",0);
    }

    /**
     * Ignores a null channel; the index must be between 0 and the list size, otherwise
     * ArrayList.add throws IndexOutOfBoundsException.
     */
    void addChannel(ExtraChannel channel, int index){
        if (channel == null) {
            return;
        }
        ChannelBean channelBean = channel.toChannel(index);
        channels.add(index,channelBean);
    }

    /**
     * Builds new handlers for each card payment; any exception raised while creating them is
     * logged and printed, and nocardHandler may then stay null.
     */
    private void setupHandlers(){
        try {
            innerCallback = new CardOperationCallback() {
                @Override
                public void continueOperation(String json, boolean needProcess, String hint) {
                    loadCards(json);
                    adapter.notifyDataSetChanged();
                    cardCallback.continueOperation(json,needProcess,hint);
                }
            };

            nocardHandler = new PaymentHandler() {
                @Override
                public void handlePaymentResult(Intent data) {
                    // Card payments report code 2, together with the result text taken from the
                    // card flow's intent.
                    resultIntent.putExtra("code",2);
                    resultIntent.putExtra("result",data.getStringExtra("result"));
                    // Dismissing the popup triggers onDismiss, which passes this result on.
                    popupWindow.dismiss();
                }

                @Override
                public void handleCardOperation(int type, JSONObject jsonObject, CardOperationCallback cardOperationCallback) {
                    cardCallback = cardOperationCallback;
                    // The caller's handler receives innerCallback instead of the original
                    // callback, so the card rows refresh before the card flow continues.
                    paymentHandler.handleCardOperation(type,jsonObject,innerCallback);
                }
            };
        }catch (Exception e){
            PingppLog.d("please include cnp sdk");
            e.printStackTrace();
        }
    }


    /**
     * Does nothing if initView did not create the popup or if it is already showing.
     */
    public void show(){
        if (popupWindow != null && !popupWindow.isShowing()){
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM,0,0);

        }
    }

    /**
     * Measures each row with unspecified size and caps the list at half the screen height.
     * Example: four 150px rows, a 2px divider and a 1920px screen give a total of 600 ≤ 960, so
     * the height is 600 + 2 × 3 = 606. Eight such rows give 1200 > 960, so the height is 960 and
     * the list scrolls.
     */
    private void adjustListHeight(ListView mListView){
        ListAdapter listAdapter = mListView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, mListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        if (totalHeight <= getScreenHeight(activity) / 2){
            params.height = totalHeight + (mListView.getDividerHeight() * (listAdapter.getCount() - 1));
        }else{
            params.height = getScreenHeight(activity) / 2;
        }
        mListView.setLayoutParams(params);
    }

    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Maps a row name to the channel code PayActivity expects, for example "pingpp_wechat" to
     * "wx". Card rows re-enable taps at once because their result arrives through nocardHandler
     * rather than onPayResult.
     */
    private void payByChannel(String name){
        if ("pingpp_alipay".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "alipay",this);
        }else if ("pingpp_huabei".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "huabei",this);
        }else if ("pingpp_upacp".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "upacp",this);
        }else if ("pingpp_wechat".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "wx",this);
        }else if ("pingpp_bfb".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "bfb",this);
        }else if ("pingpp_bfb_wap".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "bfb_wap",this);
        }else if ("pingpp_jdpay_wap".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "jdpay_wap",this);
        }else if ("pingpp_cmbkb".equals(name)){
            PayActivity.CallPayActivity(activity, orderJson, url, "cmb_wallet",this);
        }else if ("pingpp_add_new_card".equals(name)){
            itemClickEnabled = true;
            // Read with optInt and optString; if orderJson fails to parse, amount stays 0 and
            // orderNo stays null.
            int amount = 0;
            String orderNo = null;
            try {
                JSONObject json = new JSONObject(orderJson);
                amount = json.optInt("amount");
                orderNo = json.optString("order_no");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            setupHandlers();
            CnpPaymentHelper cnpPaymentHelper = new CnpPaymentHelper(url, PingppOne.APP_ID,PingppOne.PUBLISHABLE_KEY,true);
            cnpPaymentHelper.payWithCnp(activity,cardsJson,orderNo,amount,nocardHandler);

        }else if (name.contains("****")){
            itemClickEnabled = true;
            Card card = null;
            for (Card cardItem : cards){
                // Removes the "****" prefix so the last four digits can be compared, for example
                // "****1234" becomes "1234".
                if (name.substring(4).equals(cardItem.getLats4())) {
                    card = cardItem;
                    break;
                }
            }
            int amount = 0;
            String orderNo = null;
            try {
                JSONObject json = new JSONObject(orderJson);
                amount = json.optInt("amount");
                orderNo = json.optString("order_no");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            setupHandlers();
            CnpPaymentHelper cnpPaymentHelper = new CnpPaymentHelper(url, PingppOne.APP_ID,PingppOne.PUBLISHABLE_KEY,true);
            cnpPaymentHelper.payWithCnp(activity,card,orderNo,amount,nocardHandler);
            
        }
    }

    /**
     * Code 0 leaves the popup open so the user can pick another channel; any other code becomes
     * the stored result and dismisses the popup.
     */
    @Override
    public void onPayResult(Intent data) {
        itemClickEnabled = true;
        if (data.getIntExtra("code", 0) != 0) {
            resultIntent = data;
            popupWindow.dismiss();
        }
    }


    /**
     * Runs on every dismissal, including when the user closes the popup, in which case the default
     * "user cancel" result is delivered. The shared collection is then sent and cleared, so a
     * later dialog starts fresh.
     */
    @Override
    public void onDismiss() {
        if (paymentHandler != null){
            paymentHandler.handlePaymentResult(resultIntent);
        }
        if (PingppObject.getInstance().dataCollection != null){
            PingppObject.getInstance().dataCollection.sendToServer();
            PingppObject.getInstance().isOne = false;
            PingppObject.getInstance().dataCollection = null;
        }
    }

    /**
     * A null json changes nothing; if parsing fails, cards is left as an empty list and no card
     * rows are added.
     */
    private void loadCards(String json){
        if (json == null) return;
        cards = new ArrayList<Card>();
        String defaultSource = null;
        try {
            JSONObject obj = new JSONObject(json);
            defaultSource = obj.getString("default_source");
            JSONObject cardLists = obj.optJSONObject("sources");
            JSONArray cardData = cardLists.optJSONArray("data");

            ArrayList<Card> list = new ArrayList<Card>();

            for (int i = 0; i < cardData.length(); i++) {
                Card  cardBean = new Card();
                JSONObject cd = cardData.optJSONObject(i);
                cardBean.setId(cd.optString("id"));
                cardBean.setLats4(cd.optString("last4"));
                cardBean.setFunding(cd.optString("funding"));
                cardBean.setBrand(cd.optString("brand"));
                cardBean.setBank(cd.optString("bank"));
                list.add(cardBean);
            }
            cards = list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Walks backwards so removing an element does not shift the indexes still to be visited.
        for (int i = channels.size() - 1; i >= 0; i--) {
            // Card rows of an earlier load are replaced by the cards loaded now.
            if (channels.get(i).getChannelName().startsWith("****")) {
                channels.remove(i);
            }
        }
        if (cards != null){
            for (int i = 0; i < cards.size(); i++) {
                // The default card gets index 0 so it sorts first. Each other card gets the list
                // size plus one, read before its add: with 3 rows left, two cards get 4 and then
                // 5.
                if (cards.get(i).toString().contains(defaultSource)) {
                    channels.add(new ChannelBean(cards.get(i).getBank(), "****" + cards.get(i).getLats4(), 0, true));
                }else {
                    channels.add(new ChannelBean(cards.get(i).getBank(), "****" + cards.get(i).getLats4(), channels.size()+1, true));
                }
            }
        }
        if (cards != null && cards.size()>0){
            // When cards exist, the add-new-card entry is removed and added again at the end with
            // index equal to the current size.
            for (int i = channels.size() - 1; i >= 0; i--) {
                if ("pingpp_add_new_card".equals(channels.get(i).getChannelName())) {
                    channels.remove(i);
                }
            }
            // Its index equals the list size at this point, which places it after the rows indexed
            // below that size; for example, 5 rows give index 5.
            channels.add(new ChannelBean("pingpp_nocard", "pingpp_add_new_card", channels.size(), true));
        }
        // Stable ascending sort by index, so rows with equal indexes keep their insertion order.
        Collections.sort(channels);
    }

}
