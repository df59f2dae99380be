// Stand-in for Google Sign-In's entry point (sign-in service).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT = "stub.google.account";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int SIGN_IN_FAILED = 12500;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account from the sign-in intent handed back as result data, else a failed task. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        // Here a missing account extra counts as a cancelled sign-in, and JSON that fails to parse
        // counts as a failed one.
        if (json == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        try {
            JSONObject account = new JSONObject(json);
            return Tasks.forResult(new GoogleSignInAccount(account.optString("id", null),
                    account.optString("email", null), account.optString("name", null)));
        } catch (Exception e) {
            return Tasks.forException(new ApiException(SIGN_IN_FAILED));
        }
    }
}
