// Stand-in for the Kakao SDK's user-info callback (sign-in service).
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback {
    public abstract void onFailure(ErrorResult errorResult);

    /** Called on the main looper for a failure; passes it on to onFailure. */
    public void onFailureForUiThread(ErrorResult errorResult) {
        onFailure(errorResult);
    }

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onSuccess(MeV2Response result);
}
