/*
 * Wraps the Facebook SDK in one process-wide helper. init sets the app ID, initializes the SDK and
 * activates app events. loginWithCallback registers the caller's callback on a shared
 * CallbackManager and opens MainActivity with an "FBLogin" action. That activity must pass its
 * results to onActivityResult, which hands them to the same manager so the callback fires.
 */
package com.quatetia.sdk.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.utils.SdkLog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookLoginHelper {

    /**
     * Created on first use by getCallbackManager and kept for the singleton's life; the registered
     * login callback and the forwarded activity results must meet on this one object.
     */
    private CallbackManager callbackManager;
    private AppEventsLogger analyticsLogger;

    /**
     * The holder-class idiom builds the instance when SingletonHolder is first loaded, and JVM
     * class initialization makes that thread-safe without locking.
     */
    public static FacebookLoginHelper getInstance() {
        return SingletonHolder.instance;
    }

    public void login(Activity activity) {
        LoginManager
            .getInstance()
            .logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public void loginWithCallback(final LoginCallback callback) {
        // Returns with only a log line when init has not run or the app ID is null or empty, so
        // the caller's callback is never invoked.
        if (!FacebookSdk.isInitialized() || FacebookSdk.getApplicationId() == null || FacebookSdk.getApplicationId().length() == 0) {
            SdkLog.logInfo("FacebookSdk.isInitialized() =="+FacebookSdk.isInitialized());
            return;
        }
        // Logging out first makes each call start a new login instead of reusing the current
        // session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().registerCallback(
                getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        // Only the access token string reaches the caller; the profile for that
                        // token is then fetched by the SDK.
                        callback.onSuccess(result.getAccessToken().getToken());
                        Profile.fetchProfileForCurrentAccessToken();
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                        SdkLog.logInfo("Facebook Login onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        SdkLog.logInfo("Facebook Login onError");
                        callback.onFailure(exception.getMessage());
                    }
                }
        );
        // The login screen is not shown here: MainActivity is opened by explicit component with
        // action_key "FBLogin".
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(ActivityHolder.getContext().getPackageName(), "com.quatetia.sdk.ui.MainActivity");
        intent.setComponent(componentName);
        intent.putExtra("action_key", "FBLogin");
        ActivityHolder.getActivity().startActivity(intent);
    }

    public CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public void init(String appId) {
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.sdkInitialize(ActivityHolder.getContext());
        AppEventsLogger.activateApp(ActivityHolder.getApplication());
    }

    public void logEvent(String event, Bundle extras) {
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        if (analyticsLogger == null) {
            analyticsLogger = AppEventsLogger.newLogger(ActivityHolder.getContext());
        }
        analyticsLogger.logEvent(event, extras);
    }

    public interface LoginCallback {
        void onSuccess(String token);

        void onFailure(String message);

        void onCancel();
    }

    private static class SingletonHolder {
        private final static FacebookLoginHelper instance = new FacebookLoginHelper();
    }

    /**
     * getCallbackManager creates the manager on demand, so the result is the manager's own report
     * of whether it handled this request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return FacebookLoginHelper.getInstance().getCallbackManager() ==null ?
                false:FacebookLoginHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
