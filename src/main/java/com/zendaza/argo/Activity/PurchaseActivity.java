/*
 * Shows the stored gem balance and, once the billing helper has loaded prices, one button per
 * purchasable SKU; a tap starts that SKU's purchase. The helper is created after the balance is
 * shown and ended when the screen is destroyed. A finished consume re-reads the balance.
 */
package com.zendaza.argo.Activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.Utils;

/**
 * The gem purchase screen: the balance and one row per SKU with its price; a tap buys it through
 * MyBillingImpl.
 */
public class PurchaseActivity extends BaseActivity {
    private MyBillingImpl mBilling;
    private TextView mBalance;
    private LinearLayout mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        mBalance = findViewById(R.id.purchase_balance);
        mList = findViewById(R.id.purchase_list);
        showBalance();
        // The helper calls back into this screen's list and balance views, so it is created after
        // they are found.
        mBilling = new Billing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing helper's connection along with the screen.
        mBilling.endConnection();
    }

    private void showBalance() {
        mBalance.setText(getString(R.string.LN_PURCHASE_BALANCE,
                Utils.getSharedPrefInt(getString(R.string.pref_remain_token)), getString(R.string.LN_GEM)));
    }

    private class Billing extends MyBillingImpl {
        Billing() {
            super(PurchaseActivity.this);
        }

        @Override
        public void onUpdateUI() {
            // The list is rebuilt from scratch on each update. Rows follow the order of
            // SKU_TOKEN_ARRAY, and a SKU without loaded details gets no row.
            mList.removeAllViews();
            for (String sku : SKU_TOKEN_ARRAY) {
                SkuDetails details = mSkuDetailsMap.get(sku);
                if (details == null) continue;
                Button row = new Button(PurchaseActivity.this);
                row.setText(getString(R.string.LN_PURCHASE_ITEM, sku, details.getPrice()));
                // Each button buys the SKU captured for its own row.
                row.setOnClickListener(v -> IAB00_action_buy(sku));
                mList.addView(row);
            }
        }

        @Override
        public void onNoItem() {
        }

        @Override
        public void onPurchaseSuccess() {
        }

        @Override
        public void onError(BillingResult billingResult) {
            Utils.showSimpleToast(PurchaseActivity.this, R.string.LN_PURCHASE_FAIL);
        }

        @Override
        public void onConsumeDone() {
            // Reads the stored balance again; this screen never writes it itself.
            showBalance();
        }

        @Override
        public void onConsumeError(BillingResult billingResult) {
            Utils.showSimpleToast(PurchaseActivity.this, R.string.LN_RETRY);
        }
    }
}
