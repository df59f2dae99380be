package com.zendaza.argo.Utils.Kakao;

import android.content.Context;

import com.kakao.auth.KakaoAdapter;

/**
 * Tells the Kakao SDK which Application it serves: the running GlobalApplication, or null before
 * its onCreate.
 */
public class KakaoSDKAdapter extends KakaoAdapter {
    @Override
    public Context getApplicationContext() {
        return GlobalApplication.getAppContext();
    }
}
