// Stand-in for the Kakao SDK's logout callback (sign-in service).
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
