/*
 * A payment-channel picker shown as a bottom-anchored dialog; it hands the chosen channel to
 * PayActivity and reports an outcome Intent to the host activity when destroyed. newInstance packs
 * the bill and url into arguments, which onCreate reads back. onAttach sets up the shared
 * PingppObject data collector and stores the host as the static callback. onViewCreated builds the
 * visible, sorted channel list from PingppOnePayment's static settings. A tap goes through
 * startPay, sometimes after a READ_PHONE_STATE request. PayActivity answers through onPayResult,
 * and onDestroy delivers the last stored result and sends the collected data.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pingplusplus.android.PingppDataCollection;
import com.pingplusplus.android.PingppObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayChannelDialog extends DialogFragment implements OnItemClickListener, PayResultListener {
	private ListView channelList;
	private PayChannelAdapter adapter;
	private List channels;
	private String billData;
	private String payUrl;
	/**
	 * Blocks a second tap while a payment is in flight; onItemClick clears it, and onPayResult or
	 * a permission denial sets it again.
	 */
	private boolean clickable = true;
	/**
	 * Delivered to the host in onDestroy; it starts as "user cancel" with code 0 in initChannels
	 * and is replaced by every onPayResult.
	 */
	private Intent result;
	/**
	 * Sort positions copied from PingppOnePayment each time initChannels runs; being static, they
	 * are shared by all instances.
	 */
	private static int alipayIndex, upacpIndex, wechatIndex, bfbIndex, jdpayIndex;
	public static boolean showWechat, showUpacp, showAlipay,showBfb, showJdpay;
	public static boolean showExtraChannel;
	/**
	 * Static, so shared by every instance; onAttach sets it and onDestroy clears it.
	 */
	public static PayResultCallBack payResultCallBack;

	/**
	 * Static flag consumed by whichever instance resumes next, which resets it and dismisses
	 * itself.
	 */
	public static boolean finishOnResume;
	/**
	 * Channel code kept across the permission request so handlePermissionResult can start the same
	 * channel.
	 */
	private String pendingChannel;

	/**
	 * The customer value is stored in the arguments, but onCreate reads back only "bill" and
	 * "url".
	 */
	public static PayChannelDialog newInstance(String data, String customer,
			String pngUrl) {
		PayChannelDialog fragment = new PayChannelDialog();
		Bundle args = new Bundle();
		args.putString("bill", data);
		args.putString("url", pngUrl);
		args.putString("customer", customer);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		this.payUrl = bundle.getString("url");
		this.billData = bundle.getString("bill");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each attach replaces the process-wide collector with a new one bound to this activity;
		// onDestroy sends it and sets it to null.
		PingppObject.getInstance().dataCollection = new PingppDataCollection(activity);
		PingppObject.getInstance().dataCollection.sdkType = 1;
		PingppObject.getInstance().isOne = true;

		try {
			// A host activity that does not implement PayResultCallBack only logs the error and
			// leaves no callback.
			payResultCallBack =(PayResultCallBack) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			payResultCallBack = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Style and layout ids are looked up by name at run time through ResourceHelper.
		Dialog dialog = new Dialog(getActivity(), ResourceHelper.getResourceId(getActivity(), "style", "CustomPayDialog"));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ResourceHelper.getResourceId(getActivity(), "layout", "fragment_pay_way_dialog"));
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// Bottom gravity with MATCH_PARENT width makes the dialog span the screen width along its
		// lower edge.
		wl.gravity = Gravity.BOTTOM;
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
		window.setWindowAnimations(ResourceHelper.getResourceId(getActivity(), "style", "mystyle"));
		return dialog;
	}

	/**
	 * Inflates the same layout given to setContentView; DialogFragment places this returned view
	 * in the dialog, and onViewCreated binds the list inside it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceHelper.getResourceId(getActivity(), "layout", "fragment_pay_way_dialog"), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initChannels must run first, because bindList installs the adapter that initChannels
		// creates.
		initChannels();
		bindList(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (finishOnResume) {
			finishOnResume = false;
			dismiss();
		}
	}

	public void initChannels() {
		showUpacp = PingppOnePayment.SHOW_CHANNEL_UPACP;
		showAlipay = PingppOnePayment.SHOW_CHANNEL_ALIPAY;
		showWechat = PingppOnePayment.SHOW_CHANNEL_WECHAT;
		showBfb = PingppOnePayment.SHOW_CHANNEL_BFB;
		showJdpay = PingppOnePayment.SHOW_CHANNEL_JDPAY;

		showExtraChannel = PingppOnePayment.SHOW_CHANNEL_EXTRA;

		alipayIndex = PingppOnePayment.CHANNEL_ALIPAY_INDEX;
		upacpIndex = PingppOnePayment.CHANNEL_UPACP_INDEX;
		wechatIndex = PingppOnePayment.CHANNEL_WECHAT_INDEX;
		bfbIndex = PingppOnePayment.CHANNEL_BFB_INDEX;
		jdpayIndex = PingppOnePayment.CHANNEL_JDPAY_INDEX;
		
		channels = new ArrayList();
		// Five entries in a fixed order, each carrying its icon, localized label, sort index and
		// visibility flag.
		channels.add(new PayChannelItem(ResourceHelper.getResourceId(getActivity(), "drawable", "pingpp_alipay"), getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_alipay")), alipayIndex, showAlipay));
		channels.add(new PayChannelItem(ResourceHelper.getResourceId(getActivity(), "drawable", "pingpp_wepay"), getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_wechat")), wechatIndex, showWechat));
		channels.add(new PayChannelItem(ResourceHelper.getResourceId(getActivity(), "drawable", "pingpp_baidupay"), getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_bfb")), bfbIndex, showBfb));
		channels.add(new PayChannelItem(ResourceHelper.getResourceId(getActivity(), "drawable", "pingpp_jingdongpay"), getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_jdpay_wap")), jdpayIndex, showJdpay));
		channels.add(new PayChannelItem(ResourceHelper.getResourceId(getActivity(), "drawable", "pingpp_unipay"), getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_upacp")), upacpIndex, showUpacp));
		// After a removal, i is stepped back so the element that shifted into slot i is checked.
		// If alipay and wechat are both hidden, removing slot 0 moves wechat into slot 0, and the
		// next pass removes it too.
		for (int i = 0; i < channels.size(); i++) {
			if (!((PayChannelItem) channels.get(i)).isShown()) {
				channels.remove(channels.get(i));
				i--;
			}
		}
		// Relies on PayChannelItem being Comparable; the resulting order is defined by that class.
		Collections.sort(channels);

		adapter = new PayChannelAdapter(getActivity(), channels);
		// Default outcome, which onDestroy delivers if no payment result arrives first.
		result = new Intent();
		result.putExtra("result", "user cancel");
		result.putExtra("code", 0);
	}

	public void bindList(View view) {
		channelList = (ListView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "id", "lv_pay_channel"));
		channelList.setAdapter(adapter);
		// Must follow setAdapter, because adjustListHeight measures rows through the list's
		// adapter.
		adjustListHeight(channelList);
		channelList.setOnItemClickListener(this);
	}

	/**
	 * Picks the channel by comparing the tapped label with each localized channel string and
	 * passes the matching channel code to PayActivity. A name that matches none starts nothing.
	 */
	private void startPay(String name) {
		if (getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_alipay")).equals(name)) {
			PayActivity.start(getActivity(), this.billData, this.payUrl, "alipay", this);
		} else if (getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_upacp")).equals(name)) {
			// upacp and bfb need READ_PHONE_STATE. When it is missing, the code is parked in
			// pendingChannel and request code 1 routes the answer to handlePermissionResult.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				pendingChannel = "upacp";
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			} else {
				PayActivity.start(getActivity(), this.billData, this.payUrl, "upacp", this);
			}
		} else if (getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_wechat")).equals(name)) {
			PayActivity.start(getActivity(), this.billData, this.payUrl, "wx", this);
		} else if (getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_bfb")).equals(name)) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				pendingChannel = "bfb";
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			} else {
				PayActivity.start(getActivity(), this.billData, this.payUrl, "bfb", this);
			}
		} else if (getString(ResourceHelper.getResourceId(getActivity(), "string", "pingpp_jdpay_wap")).equals(name)) {
			PayActivity.start(getActivity(), this.billData, this.payUrl, "jdpay_wap", this);
		}
		this.channelList.setOnItemClickListener(this);
	}

	/**
	 * Sums each row's unconstrained measured height. If the sum is at most half the screen height,
	 * the list gets that sum plus one divider between each pair of rows; otherwise it is capped at
	 * half the screen and scrolls. Example: three 150px rows, a 2px divider and a 1920px screen
	 * give 450 ≤ 960, so the height is 450 + 2·2 = 454.
	 */
	private void adjustListHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Without an adapter, the layout's own height is kept.
		if (adapter == null)
			return;

		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, list);
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = list.getLayoutParams();
		if (height <= getScreenHeight(getActivity()) / 2) {
			params.height = (height + list.getDividerHeight() * (adapter.getCount() - 1));
		} else {
			params.height = (getScreenHeight(getActivity()) / 2);
		}
		list.setLayoutParams(params);
	}

	/**
	 * Full display height in pixels, read from the default display's metrics.
	 */
	private int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	@Override
	public void onPayResult(Intent result) {
		clickable = true;
		Bundle b = result.getExtras();
		int code = b.getInt("code");
		this.result = result;
		if ((code == -1) && (getDialog() != null))
			getDialog().dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		handlePermissionResult(requestCode, grantResults);
	}

	private void handlePermissionResult(int requestCode, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as when the request is interrupted, is treated as a
				// denial, which shows a short toast and re-enables taps.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PayActivity.start(getActivity(), billData, payUrl, pendingChannel, this);
				} else {
					Toast.makeText(getActivity(), "没有权限", Toast.LENGTH_SHORT).show();
					clickable = true;
				}
				break;

		}
	}

	@Override
	public void onDestroy() {
		// 回调支付结果, unless the host is only being recreated for a configuration change; the
		// host is released either way, and onAttach takes the recreated one.
		if (payResultCallBack != null && !getActivity().isChangingConfigurations()) {
			payResultCallBack.getPayResult(result);
		}
		payResultCallBack = null;

		// 数据收集
		if(PingppObject.getInstance().dataCollection != null) {
			PingppObject.getInstance().dataCollection.sendToServer();
			PingppObject.getInstance().isOne = false;
			PingppObject.getInstance().dataCollection = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (this.clickable) {
			this.clickable = false;
			// position indexes the filtered, sorted list that the adapter displays, so it maps to
			// the tapped row.
			startPay(((PayChannelItem) this.channels.get(position)).getName());
		}
	}
}
