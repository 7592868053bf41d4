/*
 * Runs Google sign-in in three steps across an activity. signIn stores the listener and opens the
 * SDK's MainActivity with the "GoogleLogin" action extra. launchSignIn builds the
 * GoogleSignInClient once, requesting an ID token for the configured "googleId" and the email, and
 * starts its sign-in intent for a result. handleSignInResult reads the returned account and passes
 * the ID token and email, or the ApiException status code, to the stored listener.
 */
package com.quatetia.sdk.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.utils.PrefStore;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleLoginManager {

    public static GoogleLoginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Built on the first launchSignIn and reused afterwards, so later changes to the googleId
     * config value have no effect.
     */
    private GoogleSignInClient googleClient;
    private GoogleLoginListener listener;

    /**
     * Only the latest listener is kept; a second call replaces the first before its result
     * arrives.
     */
    public void signIn(Activity act, GoogleLoginListener listener) {
        this.listener = listener;

        Intent intent = new Intent();
        intent.setComponent(
                new ComponentName(
                        ActivityHolder.getContext().getPackageName(),
                        "com.quatetia.sdk.ui.MainActivity"
                )
        );
        intent.putExtra("action_key", "GoogleLogin");
        act.startActivity(intent);
    }

    public void launchSignIn(Activity act, int reqCode) {
        if (googleClient == null) {
            String clientId = PrefStore.getConfigValue("googleId");
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId)
                    .requestEmail()
                    .build();
            googleClient = GoogleSignIn.getClient(act, gso);
        }
        // reqCode comes back to the caller's onActivityResult, whose data is meant for
        // handleSignInResult.
        act.startActivityForResult(googleClient.getSignInIntent(), reqCode);
    }

    /**
     * getResult throws ApiException for a failed or cancelled sign-in; its status code goes to
     * onError.
     */
    public void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            this.listener.onSuccess(account.getIdToken(), account.getEmail());
        } catch (ApiException e) {
            this.listener.onError(e.getStatusCode());
        }

    }

    public interface GoogleLoginListener {
        void onSuccess(String tokenId, String email);

        void onError(int code);
    }

    private static class InstanceHolder {
        private static final GoogleLoginManager instance = new GoogleLoginManager();
    }
}
