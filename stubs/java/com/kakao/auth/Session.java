// Stand-in for the Kakao SDK's session (sign-in service): opens for the account named by -Dstub.kakao.account.
package com.kakao.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Session {
    private static final Session CURRENT = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private JSONObject account;
    private WeakReference<Object> owner = new WeakReference<>(null);

    public static Session getCurrentSession() {
        return CURRENT;
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    /** True when opened earlier in this Application and not closed; then posts onSessionOpened. */
    public boolean checkAndImplicitOpen() {
        if (getAccount() == null) {
            return false;
        }
        post(null);
        return true;
    }

    /** Reads the device's account now and posts onSessionOpened, or onSessionOpenFailed without one. */
    public void open(AuthType authType, Activity activity) {
        // Unlike the Kakao SDK, which signs in through KakaoTalk or a login page, this reads the
        // account JSON from the file named by stub.kakao.account, and authType and activity are
        // ignored.
        String path = System.getProperty("stub.kakao.account");
        account = null;
        try {
            if (path == null) {
                throw new KakaoException("no Kakao account on this device (stub.kakao.account unset)");
            }
            account = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            owner = new WeakReference<>(currentApplication());
            post(null);
        } catch (KakaoException e) {
            post(e);
        } catch (Exception e) {
            post(new KakaoException("Kakao account unreadable: " + e));
        }
    }

    public void close() {
        account = null;
    }

    /** Stand-in only: the signed-in account JSON, null when the session is not open. */
    public JSONObject getAccount() {
        return owner.get() == currentApplication() ? account : null;
    }

    private void post(KakaoException failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ISessionCallback callback : new ArrayList<>(callbacks)) {
                if (failure == null) {
                    callback.onSessionOpened();
                } else {
                    callback.onSessionOpenFailed(failure);
                }
            }
        });
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
