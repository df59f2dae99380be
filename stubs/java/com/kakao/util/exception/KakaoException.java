// Stand-in for the Kakao SDK's error type (sign-in service).
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
