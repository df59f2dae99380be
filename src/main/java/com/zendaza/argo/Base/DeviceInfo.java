/*
 * Returns one device id: the platform ANDROID_ID when it is present, else a random UUID made on
 * first need, saved in preferences and read back on every later call.
 */
package com.zendaza.argo.Base;

import android.provider.Settings;

import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import java.util.UUID;

/**
 * The device id sent with logins: ANDROID_ID, or an id generated once and kept in preferences.
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getImei() {
        String id = Settings.Secure.getString(GlobalApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID counts as none and falls through to the stored id.
        if (id != null && !id.isEmpty()) {
            return id;
        }
        id = Utils.getSharedPrefString("deviceId");
        // A missing preference means no id was made yet, so one is generated and saved before
        // returning.
        if (id == null) {
            id = UUID.randomUUID().toString();
            Utils.putSharedPrefString("deviceId", id);
        }
        return id;
    }
}
