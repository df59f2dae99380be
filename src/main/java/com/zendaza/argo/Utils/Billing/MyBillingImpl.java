/*
 * Wraps the Play Billing client for the six one-time gem products: it connects, loads their
 * details into a shared map, launches the purchase screen, reports each completed purchase to the
 * app's API server and then consumes it. The static IAB_CURRENT_STATE records the step reached,
 * from idle through buy, store purchase, server registration and consume. It goes back to idle
 * after a consume, on most failures and when no owned purchases remain. A buy only works after
 * initialize has connected and filled mSkuDetailsMap. Subclasses receive results through the
 * abstract UI hooks.
 */
package com.zendaza.argo.Utils.Billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Model.TokenContent;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

abstract public class MyBillingImpl {
    /**
     * Activity used to launch the purchase screen, to get the application context for the client,
     * by the server callback handler, and to read the balance preference key.
     */
    private final Activity mActivity;
    private final String TAG = "ARGO_BILLING";

    // SKU Token definition
    public static final String SKU_TOKEN_1 = "gem200";
    public static final String SKU_TOKEN_2 = "gem500";
    public static final String SKU_TOKEN_3 = "gem1200";
    public static final String SKU_TOKEN_4 = "gem2500";
    public static final String SKU_TOKEN_5 = "gem6000";
    public static final String SKU_TOKEN_6 = "gem10000";
    /**
     * SKUs sent in one details query each time the client connects; filled once by the static
     * block below, in the same order as the constants.
     */
    public static final ArrayList<String> SKU_TOKEN_ARRAY = new ArrayList<>();
    static {
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_1);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_2);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_3);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_4);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_5);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_6);
    }

    // Set In-app BillingClient
    private BillingClient mBillingClient;
    /**
     * Filled by SKU id from the details response and also published to DataCash under the token
     * price key; IAB01 can only buy SKUs that are present here.
     */
    public final HashMap<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    // in-App purchase step state define
    enum E_BILLING_STEP {
        IAB_00_STATE_IDLE, IAB_01_STATE_BUY_ACTION, IAB_02_STATE_GOOGLE_PURCHASE_DONE, IAB_03_STATE_API_SERVER_PURCHASE_DONE, IAB_04_STATE_GOOGLE_CONSUME_DONE,
    }
    /**
     * Static, so every instance of every subclass in the process reads and writes the same step;
     * while any of them is mid-purchase, IAB00 refuses new buys on all of them.
     */
    public static E_BILLING_STEP IAB_CURRENT_STATE = E_BILLING_STEP.IAB_00_STATE_IDLE;

    /**
     * initialize runs inside the super constructor, so connecting starts as soon as a subclass is
     * created; the hooks are only called later from the client's asynchronous callbacks.
     */
    protected MyBillingImpl(Activity mActivity) {
        logD("INIT");
        this.mActivity = mActivity;

        initialize();
    }

    /**
     * 최초생성 또는 다른 화면 번갈아 사용하다가 복귀시 무조건 수행해야 하는 작업
     */
    public void initialize() {
        // The client is built once and kept; later calls to initialize only reconnect it.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(mActivity.getApplicationContext())
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }

        // When the client is already connected, nothing is done, so neither the details query nor
        // CheckResumePurchase runs again.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    // On a failed setup no details are loaded and no owned purchases are checked;
                    // the map keeps whatever an earlier connection stored.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        logE("onBillingSetupFinished error.. responseCode = " + responseCode + ", message = " + billingResult.getDebugMessage());
                        return;
                    }

                    logD("onBillingSetupFinished success");

                    // Sku 정보 요청
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(SKU_TOKEN_ARRAY).setType(BillingClient.SkuType.INAPP);

                    // The query is asynchronous, so CheckResumePurchase below runs before the
                    // details arrive; that is harmless because it maps SKUs with skuToWhereUseCode
                    // rather than mSkuDetailsMap.
                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // 응답 확인
                            int responseCode = billingResult.getResponseCode();
                            // On an error or a null list the map and cache stay unchanged and
                            // onUpdateUI is not called.
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                logE("onSkuDetailsResponse error... responseCode = " + responseCode + ", message = " + billingResult.getDebugMessage());
                                return;
                            }
                            // 응답 데이터 확인
                            if (skuDetailsList == null) {
                                logE("SkuList is Null...");
                                return;
                            }

                            logD("onSkuDetailsResponse success");

                            // 데이터 확인
                            for (SkuDetails skuDetails : skuDetailsList) {
                                // put replaces an entry for the same SKU, so a later connection
                                // refreshes details instead of adding duplicates.
                                mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }

                            // put map to Cache Data
                            DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_PRICE, mSkuDetailsMap);
                            // Called only after the map and cache are filled, so subclasses can
                            // read prices here.
                            onUpdateUI();
                        }
                    });

                    // resume OR miss match 된 결제 처리
                    CheckResumePurchase();
                }

                // Only logs; nothing reconnects here, and the client reconnects only when
                // initialize is called again and finds it not ready.
                @Override
                public void onBillingServiceDisconnected() {
                    // Google 결제 servie disconnected 시 호출....
                    logD("onBillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * Reads the purchases the client reports as still owned, meaning bought but not yet consumed,
     * and resends each to the server, which leads to a consume on success or a 409. If the list is
     * non-empty but every item is skipped, neither the reset nor onNoItem happens.
     */
    public void CheckResumePurchase() {
        List<Purchase> purchaseItems = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

        if (purchaseItems == null || purchaseItems.isEmpty()) {
            IAB05_reset_state();
            onNoItem();
            return;
        }

        // 결제이력이 있으면 확인
        for (Purchase purchaseItem : purchaseItems) {
            // Pending purchases are skipped and are picked up by a later check once they become
            // PURCHASED.
            if (purchaseItem.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            logD("CheckResumePurchase : " + IAB_CURRENT_STATE + ", querySkuToken : " + purchaseItem.getSku());
            String whereUseCode = skuToWhereUseCode(purchaseItem.getSku());
            if (whereUseCode.isEmpty()) {
                continue;
            }
            IAB03_action_api_server_purchase(whereUseCode, purchaseItem);
        }
    }


    /* ###########################################################################
     ##### [IAB00] [ACTION] Purchase Request (Button Click Event)
     ########################################################################### */
    public boolean IAB00_action_buy(String strSkuToken) {
        // step 01
        // 상태 변경되면 Interface 전달하여 화면 처리 필요 가능
        if (IAB_CURRENT_STATE != E_BILLING_STEP.IAB_00_STATE_IDLE) {
            // false means another purchase is in progress somewhere in the process, so the caller
            // can tell the user to wait.
            return false;
        }

        logD("IAB01_action_buy(" + strSkuToken + ")");
        // true only means the state was idle; IAB01 can still return early when the SKU has no
        // loaded details.
        IAB01_action_google_purchase(strSkuToken);
        return true;
    }


    /* ###########################################################################
     ##### [IAB01] [ACTION] Google Purchase Request
     ########################################################################### */
    public void IAB01_action_google_purchase(String strSkuToken) {
        // step 02
        // 상태 변경되면 Interface 전달하여 화면 처리 필요 가능
        logD("IAB02_action_google_purchase(" + strSkuToken + ")");

        // An unknown SKU leaves the state untouched, so a retry is possible once the details have
        // loaded.
        if (!mSkuDetailsMap.containsKey(strSkuToken)) {
            logE("Not found SkuToken.. SkuToken name = " + strSkuToken);
            return;
        }

        // From here IAB00 refuses further buys until some step resets the state to idle.
        IAB_CURRENT_STATE = E_BILLING_STEP.IAB_01_STATE_BUY_ACTION;

        SkuDetails skuDetails = mSkuDetailsMap.get(strSkuToken);

        if (skuDetails == null) {
            logE("SkuDetails is null.. SkuToken name = " + strSkuToken);
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // The result of the purchase screen arrives asynchronously through
        // mPurchasesUpdatedListener, which initialize registered on the client.
        mBillingClient.launchBillingFlow(mActivity, flowParams);

    }


    /* ###########################################################################
     ##### [IAB02] [Callback] Google Purchase Reply (Activity)
     ##### - 수신 후 IAB03 Call
     ########################################################################### */
    PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            int responseCode = billingResult.getResponseCode();
            // Every other case, including a user cancel, any non-OK code or an empty list, takes
            // the else branch, which resets to idle and calls onError.
            if (responseCode == BillingClient.BillingResponseCode.OK &&
                    list != null &&
                    list.size() > 0) {

                logD("purchase Success, No consume");
                IAB_CURRENT_STATE = E_BILLING_STEP.IAB_02_STATE_GOOGLE_PURCHASE_DONE;

                // UI처리가 필요하다면 여기서
                onPurchaseSuccess();

                // Api Server 처리 요청
                for (Purchase purchaseItem : list) {
                    String whereUseCode = skuToWhereUseCode(purchaseItem.getSku());
                    if (whereUseCode.isEmpty()) {
                        continue;
                    }
                    // Each purchase is sent separately; because the state is shared, whichever
                    // server or consume callback finishes last decides the final step.
                    IAB03_action_api_server_purchase(whereUseCode, purchaseItem);
                }

            } else {
                logE("onPurchasesUpdated error... responseCode = " + responseCode + ", message = " + billingResult.getDebugMessage());
                IAB05_reset_state();
                onError(billingResult);
            }
        }
    };


    /* ###########################################################################
     ##### [IAB03] [Callback] API Server Call
     ########################################################################### */

    public void IAB03_action_api_server_purchase(String whereUseCode, Purchase purchaseItem) {
        logD("IAB03_action_api_server_purchase(" + whereUseCode + ")");

        // 데이터 전송
        RequestParams params = new RequestParams();
        params.add("whereUseCode", whereUseCode);
        params.add("storeOrderId", purchaseItem.getOrderId());
        params.add("productId", purchaseItem.getSku());
        params.add("purchaseToken", purchaseItem.getPurchaseToken());
        params.add("osType", "ANDROID");

        ApiHelper.getInstance().purchaseToken(params, new CallbackHandler(mActivity) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // new String(byte[]) decodes with the platform default charset.
                String response_str = new String(responseBody);
                TokenContent token_content;
                try {
                    CustomLog.d(TAG, "purchaseToken success response : " + response_str);
                    // Any exception while parsing or storing is caught below and the consume is
                    // skipped, so the purchase stays owned and is resent by a later
                    // CheckResumePurchase.
                    IAB_CURRENT_STATE = E_BILLING_STEP.IAB_03_STATE_API_SERVER_PURCHASE_DONE;
                    JSONObject json = new JSONObject(response_str);
                    token_content = Utils.parseJsonData(json, TokenContent.class);
                    // Overwrites the locally stored balance with the server's value instead of
                    // adding the purchased amount.
                    Utils.putSharedPrefInt(mActivity.getString(R.string.pref_remain_token), token_content.getTokenBalances());

                    // [IAB Step 04] 컨슘 요청
                    IAB04_action_google_consume(purchaseItem);

                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The superclass handler runs first, before the status check decides between
                // consuming and resetting.
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "purchaseToken fail response : " + statusCode);

                // 409 동일한 영수증 등록했을 경우
                if (statusCode == 409) {
                    // 중복 영수증 에러시,는 Consume 처리해주어야 정상 Consume됨
                    IAB04_action_google_consume(purchaseItem);
                } else {
                    IAB05_reset_state();
                }
            }
        });
    }


    /* ###########################################################################
     ##### [IAB04] [Callback] Google Consume Request
     ##### - 수신 후 IAB05 RESET (초기화)
     ########################################################################### */
    public void IAB04_action_google_consume(Purchase purchase) {
        logD("IAB04_action_google_consume()");
        // A purchase that is not PURCHASED is neither consumed nor reset, and no hook is called.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // On failure the purchase stays owned, so the next CheckResumePurchase resends it; the
            // server's 409 for the repeated receipt leads back here for another consume.
            mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                int responseCode = billingResult.getResponseCode();

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    logE("onConsumeResponse error... responseCode = " + responseCode + ", message = " + billingResult.getDebugMessage());
                    IAB05_reset_state();
                    onConsumeError(billingResult);
                } else {
                    logD("onConsumeResponse -- purchaseToken : " + purchaseToken + " -- done.");
                    // The state holds CONSUME_DONE only while onConsumeDone runs and then returns
                    // to idle.
                    IAB_CURRENT_STATE = E_BILLING_STEP.IAB_04_STATE_GOOGLE_CONSUME_DONE;

                    onConsumeDone();
                    IAB05_reset_state();
                }
            });
        }
    }


    /* ###########################################################################
     ##### [IAB05] RESET in-app state
     ########################################################################### */
    public void IAB05_reset_state() {
        logD("IAB05_reset_state()");
        IAB_CURRENT_STATE = E_BILLING_STEP.IAB_00_STATE_IDLE;
    }



    /* ###########################################################################
     ##### Common
     ########################################################################### */
    // logging is disabled
    private void logD(String message) {
    }

    private void logE(String message) {
    }

    /**
     * Maps each of the six SKUs to the fixed code sent as whereUseCode; any other SKU gives an
     * empty string, and both callers skip such purchases.
     */
    private String skuToWhereUseCode(String sku) {
        switch (sku) {
            case SKU_TOKEN_1:
                return "C0000200";
            case SKU_TOKEN_2:
                return "C0000500";
            case SKU_TOKEN_3:
                return "C0001200";
            case SKU_TOKEN_4:
                return "C0002500";
            case SKU_TOKEN_5:
                return "C0006000";
            case SKU_TOKEN_6:
                return "C0010000";
            default:
                return "";
        }
    }



    /* ###########################################################################
     ##### 아래부터 계승하여 처리할 메서드
     ########################################################################### */
    abstract public void onUpdateUI();

    /**
     * Called from CheckResumePurchase when the client reports no owned in-app purchases, after the
     * state is reset to idle.
     */
    abstract public void onNoItem();

    /**
     * Called after the store reports a successful purchase, before the server has registered it or
     * the purchase is consumed.
     */
    abstract public void onPurchaseSuccess();

    /**
     * Receives the store result for any failed or empty purchase update, after the state is
     * already idle.
     */
    abstract public void onError(BillingResult billingResult);

    abstract public void onConsumeDone();

    /**
     * Receives the store result of a failed consume, after the state is already idle.
     */
    abstract public void onConsumeError(BillingResult billingResult);



    /**
     * Only a ready client is disconnected; calling this on one that is not connected does nothing.
     */
    public void endConnection() {
        logD("endConnection");
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }
}
