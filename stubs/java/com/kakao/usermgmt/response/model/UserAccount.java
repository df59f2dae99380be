// Stand-in for the Kakao SDK's account details (sign-in service).
package com.kakao.usermgmt.response.model;

import org.json.JSONObject;

public class UserAccount {
    private final JSONObject account;

    /** Stand-in only: built from the account JSON. */
    public UserAccount(JSONObject account) {
        this.account = account;
    }

    public String getEmail() {
        return account.optString("email", null);
    }

    public AgeRange getAgeRange() {
        String value = account.optString("age_range", null);
        return value == null ? null : new AgeRange(value);
    }

    public String getBirthday() {
        return account.optString("birthday", null);
    }

    public Gender getGender() {
        String value = account.optString("gender", null);
        return value == null ? null : new Gender(value);
    }
}
