/*
 * Covers the wallet path through PayActivity: the request body in JSON and form encoding, the
 * charge handed to the SDK, and the unpaid, unreachable and paid outcomes. It also checks the
 * success screen closing the chooser on resume and the phone-state permission asked before upacp.
 * A charge that arrives after PayActivity has been destroyed must start nothing.
 */
package com.pingplusplus.libone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

public class WalletPaymentTest extends HostTest {
    @Test
    public void walletTapPostsJsonOrFormChargeAndReportsTheUnpaidAnswerOnClose() throws Exception {
        String[] types = {"application/json", "application/x-www-form-urlencoded"};
        // Runs the same flow once per content type, each time with a fresh chooser.
        for (int i = 0; i < types.length; i++) {
            PingppOne.CONTENT_TYPE = types[i];
            DialogFragment dialog = openChooser(null, server.url());
            tap(list(dialog), text("pingpp_alipay"));
            JSONObject charge = payWithStandIn(startPay(host));
            // The expected id counts up by round (ch_1, then ch_2), so each round must post
            // exactly one charge.
            assertEquals(types[i], "{\"id\":\"ch_" + (i + 1) + "\",\"object\":\"charge\",\"channel\":\"alipay\",\"amount\":100,"
                    + "\"order_no\":\"A1\",\"custom_params\":{\"k\":\"v\"}}", charge.toString());
            // The unpaid answer leaves the dialog showing; its result reaches the host only once
            // the dialog is dismissed, as "fail" with code 0.
            assertTrue(dialog.getDialog().isShowing());
            dialog.dismiss();
            idle();
            assertEquals(i + 1, host.results.size());
            assertResult("fail", 0, host.results.get(i));
        }
    }

    @Test
    public void unreachableServerGivesNetworkErrorAndClosesTheChooser() throws Exception {
        String url = server.url();
        // With the server gone, postCharge throws IOException on the background thread.
        server.stop();
        server = null;
        tap(list(openChooser(null, url)), text("pingpp_wechat"));
        // PayActivity closes itself without handing anything to the SDK.
        assertTrue(startPay(host).isFinishing());
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("pay_channel"));
        assertEquals(1, host.results.size());
        // The failure closes the chooser and reports "network is error" with code -1.
        assertResult("network is error", -1, host.results.get(0));
    }

    @Test
    public void paidChargeShowsSuccessScreenWhoseCloseButtonClosesTheChooser() throws Exception {
        tap(list(openChooser(null, server.url())), text("pingpp_alipay"));
        PayActivity pay = startPay(host);
        payWithSuccess(pay);
        // A paid answer makes PayActivity open PaySuccessActivity and finish.
        Intent success = shadowOf(pay).getNextStartedActivity();
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(pay.isFinishing());
        // The host hears nothing yet; the chooser reports only when it closes.
        assertTrue(host.results.isEmpty());
        PaySuccessActivity screen = Robolectric.buildActivity(PaySuccessActivity.class, success).setup().get();
        // The close button finishes the success screen and marks the chooser to close.
        screen.findViewById(ResourceHelper.getResourceId(screen, "id", "pingpp_close")).performClick();
        assertTrue(screen.isFinishing());
        // The chooser closes on the host's next resume, so the host is paused and resumed here.
        controller.pause().resume();
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("pay_channel"));
        assertEquals(1, host.results.size());
        assertResult("success", 1, host.results.get(0));
    }

    @Test
    public void upacpAsksForPhoneStateAndADenialFreesTheList() throws Exception {
        DialogFragment dialog = openChooser(null, server.url());
        tap(list(dialog), text("pingpp_upacp"));
        // Denial shows a toast and starts no PayActivity.
        PermissionsRequest denied = answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        // After a denial the row can be tapped again, which must make a new permission request.
        tap(list(dialog), text("pingpp_upacp"));
        assertNotSame(denied, answerPermission(PackageManager.PERMISSION_GRANTED));
        // Once granted, the tap goes on to start PayActivity for upacp.
        assertEquals("upacp", shadowOf(host).getNextStartedActivity().getStringExtra("channel"));
    }

    /** Answers the permission request that the last tap made, the way the system does. */
    PermissionsRequest answerPermission(int grant) {
        // The last tap must have asked only for READ_PHONE_STATE.
        PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Throws away the next plain started activity, so the later getNextStartedActivity checks
        // see only what comes after.
        shadowOf(host).getNextStartedActivity();
        // Delivers the grant or denial as a result for the permission intent, the way the system
        // answers such a request.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
        idle();
        return request;
    }

    @Test
    public void chargeRequestBodies() throws Exception {
        // Never started, this PayActivity only supplies orderNo, which ChargeRequest takes from
        // it.
        PayActivity activity = new PayActivity();
        activity.orderNo = "A1";
        JSONObject params = new JSONObject().put("k", "v").put("n", 2);
        ChargeRequest request = new ChargeRequest(activity, "upacp", 100, "a description", params);
        ChargeRequest noParams = new ChargeRequest(activity, "upacp", 100, "a description", new JSONObject());
        // JSON keeps the keys channel, amount, order_no and custom_params in that order, and
        // leaves out the description.
        assertEquals("{\"channel\":\"upacp\",\"amount\":100,\"order_no\":\"A1\",\"custom_params\":{\"k\":\"v\",\"n\":2}}", request.toString());
        // An empty custom_params object is left out altogether.
        assertEquals("{\"channel\":\"upacp\",\"amount\":100,\"order_no\":\"A1\"}", noParams.toString());
        PingppOne.CONTENT_TYPE = "application/x-www-form-urlencoded";
        // The form body puts order_no first and flattens custom_params into bracketed keys.
        assertEquals("order_no=A1&amount=100&channel=upacp&custom_params[k]=v&custom_params[n]=2", request.toString());
        assertEquals("order_no=A1&amount=100&channel=upacp", noParams.toString());
        activity.orderNo = "A&1 é";
        ChargeRequest special = new ChargeRequest(activity, "upacp", 100, null, new JSONObject().put("note", "tea=2 & cake"));
        // Values are URL-encoded as UTF-8: "&" gives %26, a space "+", "é" %C3%A9 and "=" %3D,
        // while the bracket keys stay as they are.
        assertEquals("order_no=A%261+%C3%A9&amount=100&channel=upacp&custom_params[note]=tea%3D2+%26+cake", special.toString());
    }

    @Test
    public void chargeArrivingAfterPayActivityClosedIsDropped() throws Exception {
        // Any report to the listener fails the test.
        PayActivity.payResultListener = result -> fail("reported " + result.getExtras());
        Intent intent = new Intent(host, PayActivity.class).putExtra("bill", BILL).putExtra("url", server.url()).putExtra("channel", "alipay");
        // create() starts ChargeTask on its own thread; destroy() at once sets chargeReady to
        // false.
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, intent).create();
        pay.destroy();
        // Waits up to 10 seconds for the background thread to queue its work on the main looper.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse("no charge arrived", shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        // Running that queued work must not hand a charge to the SDK, since the activity has
        // already closed.
        assertNull(shadowOf(pay.get()).getNextStartedActivityForResult());
    }
}
