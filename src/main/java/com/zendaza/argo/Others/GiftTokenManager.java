/*
 * Sends a gift of tokens to another user through the API and handles the JSON reply the same way
 * whether the request succeeds or fails. On status 200 it stores the new token balance, tells the
 * registered listener and forwards the spent amount over the peer connection if one is given; on
 * 402 it shows a not-enough-currency toast. All state is static, so one listener is shared by
 * every caller.
 */
package com.zendaza.argo.Others;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class GiftTokenManager {

    static final String TAG = "GiftTokenManager";

    /**
     * Holds a single listener; each SetGiftListener call replaces it, and null means no one is
     * notified.
     */
    private static GiftListener mGiftListener;
    public interface GiftListener {
        void onSendSuccess(String whereUseCode);
    }

    public static void sendGift(final Context mContext, final PeerConnectionClient pcc, String toUserId, final String whereUseCode){

        // A blank recipient or use code returns without a request or any callback.
        if(StringUtil.isBlank(toUserId) || StringUtil.isBlank(whereUseCode)) {
            return;
        }

        RequestParams params = new RequestParams();
        params.add("whereUseCode", whereUseCode);

        ApiHelper.getInstance().giftToken(toUserId, params, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSendGift(mContext, pcc, statusCode, new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                // A failure with no body becomes an empty string, which the JSON parse rejects, so
                // the catch below logs it and nothing else happens.
                String returnString = responseBody != null ? new String(responseBody) : "";
                onSendGift(mContext, pcc, statusCode, returnString);
            }
        });
    }

    private static void onSendGift(Context mContext, PeerConnectionClient pcc, int statusCode, String returnString){
        try {
            CustomLog.i(TAG, "GiftTokenManager onSendGift: "+ statusCode + " === "+ returnString);
            // All five keys must be present even on a 402 reply; a missing one throws before the
            // switch, so no balance is saved and no toast is shown.
            JSONObject jsonResult = new JSONObject(returnString);
            String whereUseCode= jsonResult.getString("whereUseCode");
            int tokenUseValue = jsonResult.getInt("tokenUseValue");
            int tokenBalances = jsonResult.getInt("tokenBalances");
            String result = jsonResult.getString("result");
            String useDateGMT = jsonResult.getString("useDateGMT");

            switch (statusCode) {
                case 200: {
                    // The balance is stored before the listener runs, so a listener reading the
                    // preference sees the new value.
                    Utils.putSharedPrefInt(mContext.getString(R.string.pref_remain_token), tokenBalances);

                    if(mGiftListener != null) mGiftListener.onSendSuccess(whereUseCode);
                    if(pcc!=null) {
                        // The spent amount is sent as a negative string, so a tokenUseValue of 5
                        // goes out as "-5".
                        pcc.sendGift(whereUseCode, Integer.toString(-1*tokenUseValue));
                    }
                }
                break;
                case 402: {
                    // The message template is filled with the gem currency name.
                    Utils.showSimpleToast(mContext, mContext.getString(R.string.LN_CASH_NEED_OTHER, mContext.getString(R.string.LN_GEM)));
                }break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.e(TAG, "Exception GiftTokenManager onSendGift: "+ e.toString());
        }
    }

    public static void SetGiftListener(GiftListener giftListener) {
        mGiftListener = giftListener;
    }

}
