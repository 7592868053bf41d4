/*
 * Stand-in for the Facebook SDK's LoginManager (not available here). Sign-in works like the real one:
 * logInWithReadPermissions starts a sign-in screen for a result from the given activity, and the
 * result, passed on to CallbackManager.onActivityResult, reaches the registered callback.
 *
 * Sign-in request: action LOGIN_ACTION ("com.facebook.stub.LOGIN"), request code LOGIN_REQUEST_CODE
 * (64206), extras EXTRA_PERMISSIONS ("permissions", ArrayList<String>) and EXTRA_APPLICATION_ID
 * ("application_id", String). No activity handles it here; the host or the test answers it.
 *
 * Result:
 *   RESULT_OK with String extra "access_token"   -> onSuccess(LoginResult with that token)
 *   RESULT_OK with String extra "error"          -> onError(FacebookException(error))
 *   RESULT_OK without a token (or no data)       -> onError(FacebookException)
 *   RESULT_CANCELED                              -> onCancel()
 *   any other result code                        -> onError(FacebookException)
 */
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String LOGIN_ACTION = "com.facebook.stub.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_APPLICATION_ID = "application_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        intent.putExtra(EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId());
        try {
            activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            FacebookCallback<LoginResult> cb = callback;
            if (cb != null) {
                cb.onError(new FacebookException("No activity to handle " + LOGIN_ACTION));
            }
        }
    }

    private static void handleResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new FacebookException("Unexpected login result code " + resultCode));
            return;
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (TextUtils.isEmpty(token)) {
            callback.onError(new FacebookException("Login result has no access token"));
        } else {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
