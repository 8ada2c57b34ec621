/*
 * Shared setup and helpers for the chooser tests. Before each test it resets the library statics,
 * builds a resumed HostActivity and starts ChargeServer. Helpers open a chooser, read and tap list
 * rows by their shown text, and step a PayActivity through its charge and the SDK's answer.
 * Main-thread work queued by the code under test runs only when a helper drains the main looper,
 * so each action is followed by idle or await.
 */
package com.pingplusplus.libone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chargeserver.ChargeServer;

import com.pingplusplus.android.PaymentActivity;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts a host activity and the stand-in charge server, with the library's static state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Order A1 for amount 100 with one custom parameter; charges and card operations in the tests
     * echo these values.
     */
    static final String BILL = "{\"order_no\":\"A1\",\"amount\":100,\"custom_params\":{\"k\":\"v\"}}";
    /**
     * Two saved cards, card_2 (2222) being the default, so list tests can tell the default card
     * from the other.
     */
    static final String CUSTOMER = "{\"id\":\"cus_1\",\"default_source\":\"card_2\",\"sources\":{\"data\":["
            + "{\"id\":\"card_1\",\"last4\":\"1111\",\"bank\":\"b1\"},{\"id\":\"card_2\",\"last4\":\"2222\",\"bank\":\"b2\"}]}}";

    ActivityController<HostActivity> controller;
    HostActivity host;
    ChargeServer server;

    @Before
    public void startHost() throws Exception {
        // Static fields outlive a single test in the same JVM, so each one a test may change is
        // set back here.
        PingppOne.alipayEnabled = PingppOne.wechatEnabled = PingppOne.upacpEnabled = true;
        PingppOne.bfbEnabled = PingppOne.jdpayEnabled = PingppOne.cardEnabled = false;
        PingppOne.upacpOrder = 1;
        PingppOne.alipayOrder = 2;
        PingppOne.wechatOrder = 3;
        PingppOne.CONTENT_TYPE = "application/json";
        PayChannelDialog.paymentHandler = null;
        com.pingplusplus.libone.paydialog.PayWayDialog.paymentHandler = null;
        PayChannelDialog.dismissOnResume = com.pingplusplus.libone.paydialog.PayWayDialog.dismissOnResume = false;
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it at once.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
        server = ChargeServer.start();
    }

    @After
    public void stopServer() {
        // A test that stops the server itself sets the field to null, which this check allows for.
        if (server != null) server.stop();
    }

    DialogFragment openChooser(String customer, String url) {
        PayChannelDialog.newInstance(BILL, customer, url, host).show(host.getSupportFragmentManager(), "pay_channel");
        idle();
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("pay_channel");
    }

    static ListView list(DialogFragment dialog) {
        return listOf(dialog.getDialog().getWindow().getDecorView());
    }

    static void idle() {
        // Runs every task queued on the main looper, including those posted from background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 10 seconds, draining the main looper each round so results
        // posted by PayActivity's thread get handled; fails with "timed out" after that.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    String text(String name) {
        return host.getString(ResourceHelper.getResourceId(host, "string", name));
    }

    /** The texts that the list shows, top to bottom. */
    static List<String> shown(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds each row fresh, so rows not laid out on screen are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(ResourceHelper.getResourceId(list.getContext(), "id", "tv_pay_channel_name"))).getText().toString());
        }
        return texts;
    }

    static void tap(ListView list, String shownText) {
        int position = shown(list).indexOf(shownText);
        // Fails with the full list shown when the text is missing, so a wrong order is easy to
        // see.
        assertTrue(shownText + " not in " + shown(list), position >= 0);
        // Performs the click as the ListView would, then drains the looper so the tap's work runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static ListView listOf(View root) {
        return (ListView) root.findViewById(ResourceHelper.getResourceId(root.getContext(), "id", "lv_pay_channel"));
    }

    /** Starts the PayActivity that a tap asked for, and waits until it has the charge or has closed. */
    PayActivity startPay(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        // PayActivity posts its charge from a background thread, so the helper waits until it
        // either finishes or has started the SDK for a result.
        final PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        await(() -> pay.isFinishing() || shadowOf(pay).peekNextStartedActivityForResult() != null);
        return pay;
    }

    /** Lets the payment SDK stand-in answer the charge that pay handed it; returns that charge. */
    static JSONObject payWithStandIn(PayActivity pay) throws Exception {
        Intent toSdk = shadowOf(pay).getNextStartedActivityForResult().intent;
        Activity sdk = Robolectric.buildActivity(PaymentActivity.class, toSdk).create().get();
        // Feeds the SDK activity's result code and intent back into PayActivity's
        // onActivityResult.
        shadowOf(pay).receiveResult(toSdk, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        idle();
        // Returns the charge JSON that PayActivity put in the SDK intent's "charge" extra.
        return new JSONObject(toSdk.getStringExtra("charge"));
    }

    /** Answers the payment itself as "success", as no stand-in ever does. */
    static void payWithSuccess(PayActivity pay) {
        Intent toSdk = shadowOf(pay).getNextStartedActivityForResult().intent;
        // A "pay_result" of "success" takes PayActivity's paid branch.
        shadowOf(pay).receiveResult(toSdk, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        idle();
    }

    static void assertResult(String result, int code, Intent intent) {
        assertEquals(result, intent.getStringExtra("result"));
        // The default of 99 makes a missing code fail instead of matching 0.
        assertEquals(code, intent.getIntExtra("code", 99));
    }
}
