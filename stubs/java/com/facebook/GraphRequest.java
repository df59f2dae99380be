// Stand-in for the Facebook SDK's Graph API request (sign-in service): answers from the signed-in account's JSON.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.token = accessToken;
        this.parameters = parameters;
        this.callback = callback;
    }

    /** Posts to the main looper a response with those requested "fields" the account has. */
    public void executeAsync() {
        JSONObject result = new JSONObject();
        String fields = parameters == null ? null : parameters.getString("fields");
        if (token != null && fields != null) {
            for (String field : fields.split(",")) {
                String key = field.trim();
                Object value = token.getAccount().opt(key.equals("first_name") ? "name" : key);
                if (value != null) {
                    try {
                        // Graph API shapes: ids are strings, picture is {"data":{"url":...}}.
                        result.put(key, key.equals("picture")
                                ? new JSONObject().put("data", new JSONObject().put("url", value))
                                : key.equals("id") ? String.valueOf(value) : value);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        GraphResponse response = new GraphResponse(result);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }
}
