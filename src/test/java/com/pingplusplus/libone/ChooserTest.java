/*
 * Checks how both choosers, the support-library PayChannelDialog and the framework PayWayDialog,
 * build their rows from PingppOne's flags and order values plus the customer's cards. It also
 * checks that each createPayChannel overload stores bill, customer and url under the "pay_channel"
 * tag. Cancelling or rotating must report "user cancel" once, and only to the current host.
 * BillItemAdapter is checked for how it splits bill lines into category, name and count.
 */
package com.pingplusplus.libone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.pingplusplus.libone.paydialog.PayWayDialog;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ChooserTest extends HostTest {
    List<String> enabledWithCards() {
        // Expected rows with the default flags and cards on: default card 2222 on top, then upacp
        // 1, alipay 2, wechat 3, then the other card and the add-card row.
        return Arrays.asList("****2222", text("pingpp_upacp"), text("pingpp_alipay"), text("pingpp_wechat"), "****1111", text("pingpp_add_new_card"));
    }

    @Test
    public void supportChooserListsEnabledChannelsThenCards() {
        PingppOne.cardEnabled = true;
        assertEquals(enabledWithCards(), shown(list(openChooser(CUSTOMER, server.url()))));
    }

    @Test
    public void frameworkChooserListsEnabledChannelsThenCards() {
        PingppOne.cardEnabled = true;
        // The framework dialog lives in the framework FragmentManager, so it is looked up there
        // and not in the support one.
        PayWayDialog.newInstance(BILL, CUSTOMER, server.url(), host).show(host.getFragmentManager(), "pay_channel");
        idle();
        PayWayDialog dialog = (PayWayDialog) host.getFragmentManager().findFragmentByTag("pay_channel");
        assertEquals(enabledWithCards(), shown(listOf(dialog.getDialog().getWindow().getDecorView())));
    }

    @Test
    public void listDropsDisabledChannelsAndSortsByOrder() {
        // With upacp moved to 9 and jdpay enabled at 4, the expected list puts jdpay after wechat
        // 3, the card rows next, and upacp last; the default card stays on top whatever the
        // orders.
        PingppOne.upacpOrder = 9;
        PingppOne.jdpayEnabled = PingppOne.cardEnabled = true;
        PingppOne.jdpayOrder = 4;
        assertEquals(Arrays.asList("****2222", text("pingpp_alipay"), text("pingpp_wechat"), text("pingpp_jdpay_wap"),
                "****1111", text("pingpp_add_new_card"), text("pingpp_upacp")), shown(list(openChooser(CUSTOMER, server.url()))));
    }

    @Test
    public void customerWithoutDefaultSourceStillListsChannels() {
        PingppOne.cardEnabled = true;
        // Without default_source no card is pinned to the top: the expected list starts with the
        // add-card row and shows no saved card rows.
        String customer = CUSTOMER.replace("\"default_source\":\"card_2\",", "");
        assertEquals(Arrays.asList(text("pingpp_add_new_card"), text("pingpp_upacp"), text("pingpp_alipay"), text("pingpp_wechat")),
                shown(list(openChooser(customer, server.url()))));
    }

    @Test
    public void createPayChannelOpensTheMatchingChooser() {
        // Each full overload is called on its own manager with a different url, so the two dialogs
        // can be told apart.
        PingppOne.createPayChannel(host.getSupportFragmentManager(), BILL, CUSTOMER, "u1", host);
        PingppOne.createPayChannel(host.getFragmentManager(), BILL, CUSTOMER, "u2", host);
        idle();
        assertArguments(CUSTOMER, "u1", "u2");
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("pay_channel")).dismiss();
        ((PayWayDialog) host.getFragmentManager().findFragmentByTag("pay_channel")).dismiss();
        idle();
        // The short overloads must store a null customer under the same keys.
        PingppOne.createPayChannel(host.getSupportFragmentManager(), BILL, "u3", host);
        PingppOne.createPayChannel(host.getFragmentManager(), BILL, "u4", host);
        idle();
        assertArguments(null, "u3", "u4");
    }

    /**
     * Compares all six argument values in one list, so a failure prints every value at once.
     */
    void assertArguments(String customer, String supportUrl, String frameworkUrl) {
        PayChannelDialog support = (PayChannelDialog) host.getSupportFragmentManager().findFragmentByTag("pay_channel");
        PayWayDialog framework = (PayWayDialog) host.getFragmentManager().findFragmentByTag("pay_channel");
        assertEquals(Arrays.asList(BILL, customer, supportUrl, BILL, customer, frameworkUrl), Arrays.asList(
                support.getArguments().getString("bill"), support.getArguments().getString("customer"), support.getArguments().getString("url"),
                framework.getArguments().getString("bill"), framework.getArguments().getString("customer"), framework.getArguments().getString("url")));
    }

    @Test
    public void rotatingKeepsTheChooserAndReportsOnceToTheNewHostOnly() {
        openChooser(null, server.url());
        // This dialog gets a null handler, yet the new host is still expected to receive its
        // result below.
        PayWayDialog.newInstance(BILL, null, server.url(), null).show(host.getFragmentManager(), "pay_channel");
        idle();
        HostActivity old = host;
        // recreate destroys the old host and builds a new one; the fragment managers restore both
        // dialogs into it.
        host = controller.recreate().get();
        idle();
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("pay_channel")).dismiss();
        ((PayWayDialog) host.getFragmentManager().findFragmentByTag("pay_channel")).dismiss();
        idle();
        // The old host must hear nothing; each dialog reports once to the new host, giving two
        // results.
        assertTrue(old.results.isEmpty());
        assertEquals(2, host.results.size());
        assertResult("user cancel", 0, host.results.get(0));
        // Dismissal clears both static handler fields, so no later chooser reports to a stale
        // host.
        assertNull(PayChannelDialog.paymentHandler);
        assertNull(PayWayDialog.paymentHandler);
    }

    @Test
    public void closingWithoutPayingReportsUserCancelOnce() {
        // cancel() rather than dismiss() must still remove the fragment and report once.
        openChooser(null, server.url()).getDialog().cancel();
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("pay_channel"));
        assertEquals(1, host.results.size());
        assertResult("user cancel", 0, host.results.get(0));
    }

    @Test
    public void billRowsShowCategoryNameAndCount() {
        BillItemAdapter adapter = new BillItemAdapter(host);
        // Covers a category line, plain names, a count without a category, and a null line.
        adapter.setData(Arrays.asList("Drinks|Tea x 2", "Cake", "Wax candle x 3", "Box", null));
        // "Drinks|Tea x 2" splits at "|" into category and name; the name keeps its trailing space
        // and the count is shown as " x  2".
        assertBillRow(adapter.getView(0, null, null), android.view.View.VISIBLE, "Drinks", "Tea ", " x  2");
        // A line with no "|" hides the category as INVISIBLE, not GONE, and with no count it shows
        // " x 1".
        assertBillRow(adapter.getView(1, null, null), android.view.View.INVISIBLE, null, "Cake", " x 1");
        assertBillRow(adapter.getView(2, null, null), android.view.View.INVISIBLE, null, "Wax candle ", " x  3");
        assertBillRow(adapter.getView(3, null, null), android.view.View.INVISIBLE, null, "Box", " x 1");
        // A null line is expected to give an empty name and the default count.
        assertBillRow(adapter.getView(4, null, null), android.view.View.INVISIBLE, null, "", " x 1");
    }

    void assertBillRow(android.view.View row, int categoryVisibility, String category, String name, String count) {
        android.widget.TextView categoryView = row.findViewById(ResourceHelper.getResourceId(host, "id", "category_name"));
        assertEquals(categoryVisibility, categoryView.getVisibility());
        if (category != null) assertEquals(category, categoryView.getText().toString());
        assertEquals(name, ((android.widget.TextView) row.findViewById(ResourceHelper.getResourceId(host, "id", "name"))).getText().toString());
        assertEquals(count, ((android.widget.TextView) row.findViewById(ResourceHelper.getResourceId(host, "id", "count"))).getText().toString());
    }
}
