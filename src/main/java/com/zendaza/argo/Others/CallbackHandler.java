package com.zendaza.argo.Others;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

/**
 * The app's REST answer handler: subclasses implement onSuccess (abstract in
 * AsyncHttpResponseHandler) and may override onFailure, calling this one through super.
 */
public abstract class CallbackHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "CallbackHandler";
    protected final Context mContext;

    /**
     * Answers arrive on the creating thread's looper; a handler made on a thread without one
     * (e.g. an image-resize callback) answers on the main looper, since AsyncHttpClient refuses
     * handlers that have no looper.
     */
    public CallbackHandler(Context context) {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        mContext = context;
    }

    /** Logs the failure; status 0 (no answer from the server) tells the user the network is bad. */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        CustomLog.e(TAG, "request failed: " + statusCode
                + (responseBody != null ? " " + new String(responseBody) : "")
                + (error != null ? " (" + error + ")" : ""));
        if (statusCode == 0 && mContext != null) {
            Utils.showSimpleToast(mContext, R.string.LN_LOGIN_NETWORK_BAD);
        }
    }
}
