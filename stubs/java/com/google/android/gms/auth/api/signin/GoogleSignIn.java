/*
 * Stand-in for Play services' GoogleSignIn (not available here).
 *
 * Sign-in intent (GoogleSignInClient.getSignInIntent): action SIGN_IN_ACTION ("com.google.stub.SIGN_IN"),
 * extras EXTRA_CLIENT_ID ("client_id", String) and EXTRA_REQUEST_EMAIL ("request_email", boolean).
 * Result intent read by getSignedInAccountFromIntent: "id_token" and "email" (Strings) give the account;
 * null data or no "id_token" give an ApiException with int extra "status_code" (default 12501, cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String SIGN_IN_ACTION = "com.google.stub.SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_STATUS_CODE = "status_code";
    /** Status code of a cancelled sign-in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (TextUtils.isEmpty(idToken)) {
            return Task.forException(new ApiException(data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED)));
        }
        return Task.forResult(new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_EMAIL)));
    }
}
