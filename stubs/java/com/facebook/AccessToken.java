// Stand-in for the Facebook SDK's access token (sign-in service): the token of the account signed in on this device.
package com.facebook;

import android.net.Uri;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;
    private static WeakReference<Object> owner = new WeakReference<>(null);

    private final JSONObject account;

    /** Stand-in only: a token for the given account JSON (id, name, email, ...). */
    public AccessToken(JSONObject account) {
        this.account = account;
    }

    /** Null once the Application that signed in is gone (app data is per Application here). */
    public static AccessToken getCurrentAccessToken() {
        return owner.get() == currentApplication() ? current : null;
    }

    /** Also sets the current Profile, which exists only when the account has a picture. */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
        owner = new WeakReference<>(currentApplication());
        String picture = token == null ? null : token.account.optString("picture", null);
        Profile.current = picture == null ? null : new Profile(Uri.parse(picture));
    }

    public String getUserId() {
        return account.optString("id", null);
    }

    JSONObject getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + getUserId() + "}";
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
