/*
 * Drives the purchase screen through login, the purchase dialog or alert, and the gem rows.
 * PlayAccount plays the billing side, and the test REST server keeps balances and credited
 * purchases. logIn must run first, because it sets me, main and host, which the other helpers
 * read. Each buy is checked on screen, on the server and in the stored preference, and then the
 * Play purchase must be consumed. @After resets PlayAccount so the paid flag and owned purchases
 * don't leak into the next test.
 */
package com.zendaza.argo;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import argostub.RestServer;

import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.Purchase;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.PurchaseActivity;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase screen (history and call entry points are tested with those screens). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppHarness {
    /**
     * Set by logIn; the helpers below assume it has run.
     */
    private RestServer.Account me;
    private MainActivity main;
    private BaseFragment host;

    @After
    public void unpaidAgain() {
        PlayAccount.reset();
    }

    /** Logs in by email with 30 gems on the server, which the start stores, and hosts a BaseFragment on the main screen. */
    private void logIn(String email) {
        me = server.account(server.createAccount(email, "pass1", "M", "1990", "KR"));
        synchronized (server) {
            // Every test starts from 30 gems; login copies the balance into pref_remain_token, and
            // the wait below watches for it.
            me.tokenBalances = 30;
        }
        main = launch();
        ((EditText) main.findViewById(R.id.login_email)).setText(email);
        ((EditText) main.findViewById(R.id.login_pwd)).setText("pass1");
        main.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> Utils.getSharedPrefInt(main.getString(R.string.pref_remain_token)) == 30);
        host = new BaseFragment();
        // commitNow attaches the headless BaseFragment at once so GotoPurchaseActivity can be
        // called from it right away.
        main.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    /** The purchase alert's confirm opens the screen; waits for its six rows. */
    private ActivityController<PurchaseActivity> open() {
        // The alert's confirm listener navigates through host; its cancel listener does nothing.
        Utils.createPurchaseAlert(main, (d, w) -> host.GotoPurchaseActivity(), (d, w) -> { });
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return started();
    }

    private ActivityController<PurchaseActivity> started() {
        // getNextStartedActivity pops the recorded intent and does not launch it, so the activity
        // is built here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PurchaseActivity> c = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        // The six price rows appear asynchronously after the screen starts.
        idleUntil(() -> rows(c.get()).getChildCount() == 6);
        return c;
    }

    private static LinearLayout rows(PurchaseActivity p) {
        return p.findViewById(R.id.purchase_list);
    }

    private static String balance(PurchaseActivity p) {
        return ((TextView) p.findViewById(R.id.purchase_balance)).getText().toString();
    }

    private void assertBalance(PurchaseActivity p, int gems) {
        // The label is LN_PURCHASE_BALANCE filled with the count and the gem name; after it
        // matches, the server and the preference must hold the same count.
        idleUntil(() -> balance(p).equals(p.getString(R.string.LN_PURCHASE_BALANCE, gems, p.getString(R.string.LN_GEM))));
        assertEquals(gems, me.tokenBalances);
        assertEquals(gems, Utils.getSharedPrefInt(p.getString(R.string.pref_remain_token)));
    }

    /**
     * Use codes of the server's purchases for this account, in the server's order.
     */
    private List<String> credited() {
        List<String> codes = new ArrayList<>();
        for (RestServer.Purchase x : server.purchases()) if (x.callNumber().equals(me.callNumber)) codes.add(x.whereUseCode());
        return codes;
    }

    /**
     * Waiting until nothing is owned proves the purchase was consumed, so the next buy starts
     * clean.
     */
    private void buy(PurchaseActivity p, int row, int balanceAfter) {
        rows(p).getChildAt(row).performClick();
        assertBalance(p, balanceAfter);
        idleUntil(() -> PlayAccount.ownedPurchases().isEmpty());
    }

    @Test
    public void thePurchaseDialogAndAlertOpenTheScreenWithTheSixPrices() {
        logIn("open@argo.test");
        Utils.createPurchaseDialog(main, "more gems").addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                host.GotoPurchaseActivity();
            }

            @Override
            public void onCancel() {
            }
        });
        latestDialog().findViewById(R.id.confirm_ok).performClick();
        PurchaseActivity p = started().get();
        // Each row reads SKU, a middle dot, then its price.
        String[] want = {"gem200 · $2.00", "gem500 · $5.00", "gem1200 · $12.00", "gem2500 · $25.00", "gem6000 · $60.00", "gem10000 · $100.00"};
        for (int i = 0; i < 6; i++) assertEquals(want[i], ((TextView) rows(p).getChildAt(i)).getText().toString());
        assertBalance(p, 30);

        // The alert route leads to the same six-row screen.
        assertEquals(6, rows(open().get()).getChildCount());
    }

    @Test
    public void anUnpaidUserGetsTheErrorAndKeepsTheBalance() {
        logIn("unpaid@argo.test");
        PurchaseActivity p = open().get();
        // PlayAccount.paid is still false, so this buy fails.
        rows(p).getChildAt(0).performClick();
        waitForToast(R.string.LN_PURCHASE_FAIL);
        // Billing falls back to idle, so a later buy is not blocked.
        assertEquals("IAB_00_STATE_IDLE", String.valueOf(MyBillingImpl.IAB_CURRENT_STATE));
        assertBalance(p, 30);
        assertTrue(credited().isEmpty());
        assertTrue(PlayAccount.ownedPurchases().isEmpty());
    }

    @Test
    public void aPaidPurchaseAResumedOneAndADuplicateReceipt() {
        logIn("paid@argo.test");
        ActivityController<PurchaseActivity> c = open();
        PlayAccount.paid = true;
        // Row 2 is gem1200: 30 + 1200 = 1230.
        buy(c.get(), 2, 1230);
        c.destroy();

        // left unconsumed (the app stopped before consuming): credited and consumed when the screen opens
        Purchase left = new Purchase("gem500");
        // The resumed gem500 makes 1230 + 500 = 1730.
        PlayAccount.own(left);
        c = open();
        assertBalance(c.get(), 1730);
        idleUntil(() -> PlayAccount.ownedPurchases().isEmpty());
        c.destroy();

        // the same receipt again: the server answers 409, the purchase is consumed, nothing credited twice
        PlayAccount.own(left);
        c = open();
        idleUntil(() -> PlayAccount.ownedPurchases().isEmpty());
        assertBalance(c.get(), 1730);
        // Only two credits: the first buy and the resumed gem500; the duplicate adds none.
        assertEquals(Arrays.asList("C0001200", "C0000500"), credited());
    }

    @Test
    public void eachSkuCreditsItsUseCodeAndUnknownSkusAreSkipped() {
        logIn("codes@argo.test");
        PurchaseActivity p = open().get();
        PlayAccount.paid = true;
        int[] gems = {200, 500, 1200, 2500, 6000, 10000};
        int total = 30;
        // Running total 30 → 230 → 730 → 1930 → 4430 → 10430 → 20430, with each buy waiting for
        // its value.
        for (int i = 0; i < 6; i++) buy(p, i, total += gems[i]);
        // Each use code is C followed by the gem count padded to seven digits, e.g. 200 →
        // C0000200.
        assertEquals(Arrays.asList("C0000200", "C0000500", "C0001200", "C0002500", "C0006000", "C0010000"), credited());

        // Opening the screen neither credits nor consumes the unknown SKU, so it stays owned.
        PlayAccount.own(new Purchase("gem999"));
        open();
        assertEquals(6, credited().size());
        assertEquals(1, PlayAccount.ownedPurchases().size());
    }

    @Test
    public void aSecondBuyWhileOneIsInFlightIsRefused() {
        logIn("guard@argo.test");
        PurchaseActivity p = open().get();
        PlayAccount.paid = true;
        rows(p).getChildAt(0).performClick();
        // The second click comes while the first buy is in flight and is ignored: the balance only
        // reaches 30 + 200 = 230.
        rows(p).getChildAt(1).performClick();
        assertBalance(p, 230);
        // Buying row 1 separately then adds 500: 230 + 500 = 730.
        buy(p, 1, 730);
        assertEquals(Arrays.asList("C0000200", "C0000500"), credited());
    }
}
