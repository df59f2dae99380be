// Stand-in for the Kakao SDK's user management (sign-in service): answers from the open session's account.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

import java.util.List;

import org.json.JSONObject;

public class UserManagement {
    private static final UserManagement INSTANCE = new UserManagement();
    private static final int INVALID_TOKEN = -401;

    public static UserManagement getInstance() {
        return INSTANCE;
    }

    /** Posts onSuccess with the account, or onFailureForUiThread (then onFailure) with no open session. */
    public void me(List<String> keys, MeV2ResponseCallback callback) {
        JSONObject account = Session.getCurrentSession().getAccount();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) {
                callback.onSuccess(new MeV2Response(account));
            } else {
                callback.onFailureForUiThread(new ErrorResult(INVALID_TOKEN, "session is not open"));
            }
        });
    }

    /** Closes the session and posts onCompleteLogout. */
    public void requestLogout(LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        new Handler(Looper.getMainLooper()).post(callback::onCompleteLogout);
    }
}
