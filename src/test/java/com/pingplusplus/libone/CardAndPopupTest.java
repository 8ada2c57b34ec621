/*
 * Exercises the saved-card rows and the popup chooser against HostActivity. Card operations go out
 * through the host's handleCardOperation and come back through the callback the host kept. Tapping
 * a saved card closes the chooser with code 2. The popup variant is driven through the same
 * wallet, cancel and card paths as the dialog. Each test starts from the channel flags and handler
 * statics that HostTest resets.
 */
package com.pingplusplus.libone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class CardAndPopupTest extends HostTest {
    /**
     * Replaces the 1111 last four digits in CUSTOMER with 3333, giving a customer whose card list
     * has changed after adding a card.
     */
    static final String NEW_CUSTOMER = CUSTOMER.replace("1111", "3333");

    @Test
    public void addNewCardRelaysTheCardOperationAndListsTheHostsAnswer() throws Exception {
        // cardEnabled is reset to false before each test, so without this no card rows or add-card
        // row are listed.
        PingppOne.cardEnabled = true;
        DialogFragment dialog = openChooser(CUSTOMER, server.url());
        tap(list(dialog), text("pingpp_add_new_card"));
        // The card operation handed to the host carries only order_no and amount from BILL;
        // custom_params is expected to be left out.
        assertEquals("{\"order_no\":\"A1\",\"amount\":100}", host.cardOperation.toString());
        // Answering with the new customer must rebuild the list: default card 2222 stays first,
        // 3333 takes the place of 1111 after the wallets, and the add-card row stays last.
        host.cardCallback.continueOperation(NEW_CUSTOMER, false, null);
        assertEquals(Arrays.asList("****2222", text("pingpp_upacp"), text("pingpp_alipay"), text("pingpp_wechat"), "****3333",
                text("pingpp_add_new_card")), shown(list(dialog)));
        // Adding a card in the dialog is not a payment, so nothing may reach the host yet.
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void savedCardPaysUnpaidAndClosesTheChooserWithCode2() {
        PingppOne.cardEnabled = true;
        // Tapping the non-default saved card pays with it at once, without starting a PayActivity.
        tap(list(openChooser(CUSTOMER, server.url())), "****1111");
        assertNull(host.getSupportFragmentManager().findFragmentByTag("pay_channel"));
        assertEquals(1, host.results.size());
        // Code 2 marks a card payment's result, apart from the 1, 0 and -1 that wallet payments
        // give.
        assertEquals(2, host.results.get(0).getIntExtra("code", 0));
        // The result text is the card SDK's JSON answer, whose result field starts with fail for
        // this unpaid charge.
        assertTrue(host.results.get(0).getStringExtra("result").contains("\"result\":\"fail"));
    }

    @Test
    public void savedCardPaidWhileTheChooserIsHiddenReportsSuccessAndCloses() throws Exception {
        PayChannelDialog dialog = (PayChannelDialog) openChooser(CUSTOMER, server.url());
        // With the dialog hidden, a paid answer must still remove the chooser.
        dialog.getDialog().hide();
        // The card SDK's paid answer, which its stand-in never gives.
        dialog.payResult(new JSONObject("{\"order_no\":\"A1\",\"amount\":100}"), true);
        // Runs whatever payResult queued on the main looper before the checks.
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("pay_channel"));
        assertEquals(1, host.results.size());
        // A paid card charge is reported like a paid wallet charge, as "success" with code 1.
        assertResult("success", 1, host.results.get(0));
    }

    /**
     * Builds the popup from the given rows rather than from the PingppOne flags, then returns the
     * newest PopupWindow Robolectric recorded, which must already be showing.
     */
    PopupWindow openPopup(ChannelBean... channels) {
        new PayWayDialog(host, BILL, server.url(), CUSTOMER, new ArrayList<>(Arrays.asList(channels)), host).show();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void popupWalletPayKeepsItOpenOnCode0AndClosesOnAnyOther() throws Exception {
        PopupWindow popup = openPopup(new ChannelBean("pingpp_alipay", "pingpp_alipay", 2, true),
                new ChannelBean("pingpp_unipay", "pingpp_upacp", 1, true));
        ListView list = listOf(popup.getContentView());
        // Rows appear in the order passed in, not re-sorted by the numbers given to ChannelBean:
        // alipay with 2 still comes before upacp with 1.
        assertEquals(Arrays.asList(text("pingpp_alipay"), text("pingpp_upacp")), shown(list));
        tap(list, text("pingpp_upacp"));
        // The popup's upacp row reaches PayActivity with no permission step, and the charge handed
        // to the SDK names the upacp channel.
        assertEquals("upacp", payWithStandIn(startPay(host)).getString("channel"));
        // An unpaid answer (code 0) keeps the popup open for another choice and reports nothing.
        assertTrue(popup.isShowing());
        assertTrue(host.results.isEmpty());
        tap(list, text("pingpp_alipay"));
        // A paid answer closes the popup and is reported exactly once.
        payWithSuccess(startPay(host));
        assertFalse(popup.isShowing());
        assertEquals(1, host.results.size());
        assertResult("success", 1, host.results.get(0));
    }

    @Test
    public void popupDismissedWithoutPayingReportsUserCancel() {
        // Dismissing without any payment reports "user cancel" with code 0.
        openPopup(new ChannelBean("pingpp_alipay", "pingpp_alipay", 1, true)).dismiss();
        assertEquals(1, host.results.size());
        assertResult("user cancel", 0, host.results.get(0));
    }

    @Test
    public void popupListsCardsAndAddsANewOneThroughTheHost() throws Exception {
        PopupWindow popup = openPopup(new ChannelBean("pingpp_alipay", "pingpp_alipay", 1, true),
                new ChannelBean("pingpp_nocard", "pingpp_add_new_card", 0, true));
        ListView list = listOf(popup.getContentView());
        // The default card 2222 leads, and the other saved card plus the add-card row stand where
        // the nocard row was passed.
        assertEquals(Arrays.asList("****2222", text("pingpp_alipay"), "****1111", text("pingpp_add_new_card")), shown(list));
        tap(list, text("pingpp_add_new_card"));
        assertEquals("{\"order_no\":\"A1\",\"amount\":100}", host.cardOperation.toString());
        host.cardCallback.continueOperation(NEW_CUSTOMER, false, null);
        // The host's answer swaps 1111 for 3333 in the same place.
        assertEquals(Arrays.asList("****2222", text("pingpp_alipay"), "****3333", text("pingpp_add_new_card")), shown(list));
        // Unlike the dialog, the popup closes once the host answers and reports a code-2 result.
        assertFalse(popup.isShowing());
        assertEquals(2, host.results.get(0).getIntExtra("code", 0));
    }

    @Test
    public void popupSavedCardPaysUnpaidWithCode2() {
        PopupWindow popup = openPopup(new ChannelBean("pingpp_nocard", "pingpp_add_new_card", 0, true));
        // A saved card in the popup pays at once, closing it with code 2.
        tap(listOf(popup.getContentView()), "****1111");
        assertFalse(popup.isShowing());
        assertEquals(2, host.results.get(0).getIntExtra("code", 0));
    }
}
