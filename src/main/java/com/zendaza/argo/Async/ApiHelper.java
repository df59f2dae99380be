package com.zendaza.argo.Async;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zendaza.argo.Base.ArgoConstants;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.InputStream;

/**
 * The app's REST calls, all on one AsyncHttpClient. The server address is read from
 * ArgoConstants.API_SERVER_URL (ending with "/") at each call; the calling user is
 * ArgoConstants.MY_CALL_NUMBER, named in the path where the server needs it.
 */
public class ApiHelper {

    private static ApiHelper instance;
    private final AsyncHttpClient client = new AsyncHttpClient() {
        /**
         * Each request runs in its own context over the client's shared one: the request executor
         * keeps its connection there, and requests at the same time would otherwise run on
         * another's connection after it was given back ("Connection has been shut down").
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    private ApiHelper() {
        // POSTs here charge tokens or store data, so a lost answer is not silently sent again.
        client.setMaxRetriesAndTimeout(0, 1000);
    }

    public static synchronized ApiHelper getInstance() {
        if (instance == null) instance = new ApiHelper();
        return instance;
    }

    private static String url(String path) {
        return ArgoConstants.API_SERVER_URL + path;
    }

    private static String me() {
        return ArgoConstants.MY_CALL_NUMBER;
    }

    /** Adds the stream as a multipart file part; a null stream adds nothing. */
    private static RequestParams withFile(RequestParams params, String part, InputStream in) {
        RequestParams p = params != null ? params : new RequestParams();
        if (in != null) p.put(part, in, part + ".jpg", "image/jpeg");
        return p;
    }

    // ---- login and account: answers are the account JSON (UserInfo fields)

    /** email, password → 200 account, 404 unknown email or wrong password. */
    public void userCheck(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/check"), params, handler);
    }

    /** userId, registerType → 200 account, 404 not registered yet. */
    public void externalUserCheck(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/external/check"), params, handler);
    }

    /** email, password, birthYear, genderCode, ... → 200 new account, 400 bad input, 409 taken, 403 suspended. */
    public void userRegist(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users"), params, handler);
    }

    /** userId, registerType, email, ... → 200 new account, 400 bad input, 409 taken, 403 suspended. */
    public void userExternalRegist(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/external"), params, handler);
    }

    /** email → 200, 404 unknown, 403 suspended. */
    public void userForgotPassword(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/password/forgot"), params, handler);
    }

    /** The caller's profile picture (multipart part "profileImage"). */
    public void uploadProfileImg(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/" + me() + "/profileImage"), params, handler);
    }

    public void userDeviceInfoSave(String callNumber, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/" + callNumber + "/device"), params, handler);
    }

    /** 200 that user's public profile (the caller's own account also with its balance), 404 unknown. */
    public void lookupUserInfo(String callNumber, AsyncHttpResponseHandler handler) {
        client.get(url("users/" + callNumber), new RequestParams("userCallNumber", me()), handler);
    }

    /** 200 the picture bytes, 404 none. */
    public void userProfileImgDownload(String callNumber, AsyncHttpResponseHandler handler) {
        client.get(url("users/" + callNumber + "/profileImage"), handler);
    }

    // ---- tokens

    /** Token costs: a JSON object from use code to cost, e.g. {"P001":10,...} → HashMap<String,Integer>. */
    public void getTokenCost(AsyncHttpResponseHandler handler) {
        client.get(url("tokens/costs"), handler);
    }

    /** whereUseCode (one or more) → 200 [{whereUseCode, tokenUseValue, tokenBalances, result, useDateGMT}], 402 too few. */
    public void useToken(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/" + me() + "/tokens/use"), params, handler);
    }

    /** whereUseCode → 200 / 402 {whereUseCode, tokenUseValue, tokenBalances, result, useDateGMT}. */
    public void giftToken(String toCallNumber, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/" + me() + "/gifts/" + toCallNumber), params, handler);
    }

    /** whereUseCode, storeOrderId, productId, purchaseToken → 200 {tokenBalances, ...}, 409 receipt seen before. */
    public void purchaseToken(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/" + me() + "/tokens/purchase"), params, handler);
    }

    // ---- other users

    /** reportCode, optional picture (part "reportImage"). */
    public void reportUser(String callNumber, RequestParams params, AsyncHttpResponseHandler handler, InputStream image) {
        client.post(url("users/" + me() + "/reports/" + callNumber), withFile(params, "reportImage", image), handler);
    }

    public void likeItUser(String callNumber, AsyncHttpResponseHandler handler) {
        client.post(url("users/" + me() + "/likes/" + callNumber), new RequestParams(), handler);
    }

    /** 200 added, 404 unknown or left, 403 suspended. */
    public void userAddFriend(String callNumber, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("users/" + me() + "/friends/" + callNumber), params != null ? params : new RequestParams(), handler);
    }

    /** offerUserCallNumber, answerUserCallNumber, ageFilter, genderFilter, countryFilter, appType. */
    public void updateMatchingResult(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url("matching/results"), params, handler);
    }

    /** A host's screenshot (part "screenShot"). */
    public void uploadHostScreenShot(String callNumber, RequestParams params, AsyncHttpResponseHandler handler, InputStream image) {
        client.post(url("users/" + callNumber + "/screenshots"), withFile(params, "screenShot", image), handler);
    }
}
