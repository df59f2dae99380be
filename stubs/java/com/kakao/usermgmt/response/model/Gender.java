// Stand-in for the Kakao SDK's gender (sign-in service).
package com.kakao.usermgmt.response.model;

public final class Gender {
    private final String value;

    Gender(String value) {
        this.value = value;
    }

    /** "male" or "female". */
    public String getValue() {
        return value;
    }
}
