// Stand-in for Google Sign-In's client (sign-in service): the sign-in intent carries the account named by -Dstub.google.account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** The account JSON goes in extra GoogleSignIn.EXTRA_ACCOUNT; absent when none is readable. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        String path = System.getProperty("stub.google.account");
        try {
            if (path != null) {
                String json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                intent.putExtra(GoogleSignIn.EXTRA_ACCOUNT, new JSONObject(json).toString());
            }
        } catch (Exception e) {
            // No readable account: the result will be a cancelled sign-in.
        }
        return intent;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
