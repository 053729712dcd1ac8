/*
 * Checks buying VIP and recovering purchases against the test billing client, which the tests
 * reset and steer through its static test hooks. A purchase goes from the main screen through
 * sign-in to ProductActivity, then back to MainActivity as an activity result; the purchase is
 * applied on the server and consumed from the owned list. A refused purchase changes nothing, and
 * an item already owned is returned in the result intent. Recovery applies owned purchases and
 * recreates the main activity.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.settings;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.Account;

/** Buying VIP and recovering purchases, with the billing stand-in as Play. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        BillingClient.resetForTest();
        TestEnv.bindStateService();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View buyButton(ProductActivity products, int row) {
        ListView list = products.findViewById(R.id.listProduct);
        // Builds a row from the adapter with no view to reuse, so the buy button can be reached
        // whether or not the list has been laid out.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.btnBuy);
    }

    @Test
    public void purchaseButtonSignsInBuysAndShowsVip() {
        Account account = TestEnv.registered();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPurchase).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // Once sign-in succeeds with this token, MainActivity opens ProductActivity for a result,
        // which the test waits for.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "Bob"));
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ProductActivity.class.getName(), open.getComponent().getClassName());

        ProductActivity products = Robolectric.buildActivity(ProductActivity.class, open).setup().get();
        // Products are loaded through posted work, so the looper is idled before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = products.findViewById(R.id.listProduct);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("VIP for a month", text(row, R.id.textName));
        assertEquals("$4.99", text(row, R.id.textPrice));
        assertEquals("All locations and no ads for 30 days.", text(row, R.id.textDesc));
        // The next purchase is set to succeed, so buying row 0 finishes ProductActivity.
        BillingClient.setNextPurchaseResultForTest(BillingClient.OK);
        row.findViewById(R.id.btnBuy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(products.isFinishing());

        // ProductActivity's result code and intent are passed back to MainActivity by hand.
        shadowOf(main).receiveResult(open, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        // The test waits until the owned list is empty and the VIP timer has started, meaning the
        // purchase was applied and consumed.
        waitFor(() -> BillingClient.getOwnedPurchasesForTest().isEmpty() && text(main.getWindow().getDecorView(), R.id.vipTimerTxt).startsWith("29:23:"));
        assertEquals(1, TestEnv.server().account(account.username).vipType);
        assertEquals(main.getString(R.string.vip_status_vip), text(main.getWindow().getDecorView(), R.id.vipStatusTxt));
        assertEquals(main.getString(R.string.payment_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPurchaseLeavesAccountFreeAndOwnedItemIsPickedUp() {
        Account account = TestEnv.registered();
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No purchase result was set after the reset, so this purchase fails: the activity stays
        // open, the progress bar is hidden and the account stays free on both sides.
        buyButton(products, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(products.isFinishing());
        assertEquals(View.GONE, products.findViewById(R.id.progressProduct).getVisibility());
        assertEquals(0, TestEnv.server().account(account.username).vipType);
        assertEquals(0, settings().getUserAccount().getVipType());

        // bought earlier but never applied: the store answers "already owned" (7)
        BillingClient.addOwnedPurchaseForTest("vip_year", "t-owned", "o-owned");
        // With an item already owned, buying row 1 shows the "already owned" toast, finishes the
        // activity and puts the owned item's token in the purchases extra.
        buyButton(products, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(products.getString(R.string.payment_owned_message), ShadowToast.getTextOfLatestToast());
        assertTrue(products.isFinishing());
        assertTrue(shadowOf(products).getResultIntent().getStringArrayListExtra(ProductActivity.EXTRA_PURCHASES).get(0).contains("t-owned"));
    }

    @Test
    public void recoverAppliesOwnedPurchasesAndRecreates() {
        // The account is created and signed in directly on the server, then copied into the
        // settings.
        Account account = TestEnv.server().createAccount(TestEnv.newUsername());
        account.signedIn = true;
        settings().setUserAccount(TestEnv.fetchAccount(account));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.headerRecoverTxt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing owned, recovery shows a dialog saying there is no payment.
        assertEquals(main.getString(R.string.recover_no_payment), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        BillingClient.addOwnedPurchaseForTest("vip_month", "t-recover", "o-recover");
        main.findViewById(R.id.headerRecoverTxt).performClick();
        // Once an item is owned, recovery recreates the activity, so the controller then holds a
        // new instance.
        waitFor(() -> controller.get() != main);
        assertEquals(1, TestEnv.server().account(account.username).vipType);
        assertEquals(1, settings().getUserAccount().getVipType());
        assertTrue(BillingClient.getOwnedPurchasesForTest().isEmpty());
    }
}
