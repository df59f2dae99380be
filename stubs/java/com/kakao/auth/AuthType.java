// Stand-in for the Kakao SDK's sign-in type (sign-in service): every type signs in the same configured account.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK, KAKAO_ACCOUNT, KAKAO_TALK_EXCLUDE_NATIVE_LOGIN, KAKAO_LOGIN_ALL
}
