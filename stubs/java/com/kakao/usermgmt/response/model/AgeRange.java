// Stand-in for the Kakao SDK's age range (sign-in service).
package com.kakao.usermgmt.response.model;

public final class AgeRange {
    private final String value;

    AgeRange(String value) {
        this.value = value;
    }

    /** E.g. "20~29". */
    public String getValue() {
        return value;
    }
}
