// Stand-in for the Kakao SDK's initialiser (sign-in service).
package com.kakao.auth;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class KakaoSDK {
    private static boolean initialized;
    private static WeakReference<Context> initializedFor = new WeakReference<>(null);

    private KakaoSDK() {
    }

    /** Throws AlreadyInitializedException only when already initialised for the same Application. */
    public static synchronized void init(KakaoAdapter adapter) {
        Context context = adapter.getApplicationContext();
        if (initialized && initializedFor.get() == context) {
            throw new AlreadyInitializedException();
        }
        initialized = true;
        initializedFor = new WeakReference<>(context);
    }

    public static class AlreadyInitializedException extends RuntimeException {
        public AlreadyInitializedException() {
            super("KakaoSDK is already initialized");
        }
    }
}
