// Stand-in for the Kakao SDK's user-info response (sign-in service).
package com.kakao.usermgmt.response;

import com.kakao.usermgmt.response.model.UserAccount;

import org.json.JSONObject;

public class MeV2Response {
    private final JSONObject account;

    /** Stand-in only: built from the account JSON (id, name, email, gender, birthday, age_range, picture). */
    public MeV2Response(JSONObject account) {
        this.account = account;
    }

    public long getId() {
        return account.optLong("id");
    }

    public String getNickname() {
        return account.optString("name", null);
    }

    public String getProfileImagePath() {
        return account.optString("picture", null);
    }

    public UserAccount getKakaoAccount() {
        return new UserAccount(account);
    }
}
