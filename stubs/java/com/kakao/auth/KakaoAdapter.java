// Stand-in for the Kakao SDK's app adapter (sign-in service): tells the SDK which Application it serves.
package com.kakao.auth;

import android.content.Context;

public abstract class KakaoAdapter {
    public abstract Context getApplicationContext();
}
