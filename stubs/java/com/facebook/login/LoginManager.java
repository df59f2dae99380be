// Stand-in for the Facebook SDK's login manager (sign-in service): signs in the account named by -Dstub.facebook.account.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the device's account now; on the main looper, the callback registered by then gets
     * onSuccess (token and profile made current) or, with no readable account, onCancel.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        JSONObject account = readAccount();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) {
                AccessToken token = new AccessToken(account);
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            } else if (callback != null) {
                callback.onCancel();
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static JSONObject readAccount() {
        String path = System.getProperty("stub.facebook.account");
        try {
            return path == null ? null
                    : new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
