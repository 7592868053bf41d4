/*
 * Host activity that SDK helpers start with an "action_key" extra naming the flow to run:
 * purchase, Facebook or Google login, permission request or image pick. onCreate hands itself to
 * the matching helper. Activity results and permission results that the system delivers here are
 * routed back to that helper, after which the activity finishes. An unknown action or an exception
 * finishes it at once, while a missing action returns from onCreate and leaves it open.
 */
package com.quatetia.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.quatetia.image.ImagePickManager;
import com.quatetia.sdk.billing.PaymentManager;
import com.quatetia.sdk.billing.iab.GooglePaymentManager;
import com.quatetia.sdk.helper.FacebookLoginHelper;
import com.quatetia.sdk.login.GoogleLoginManager;
import com.quatetia.sdk.permission.PermissionHelper;
import com.quatetia.sdk.utils.SdkLog;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class MainActivity extends Activity {

    private String action;
    /**
     * Separates the resume that follows onCreate from later ones, which onResume uses to re-check
     * permissions.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            action = getIntent().getStringExtra("action_key");

            if(action == null){
                return;
            }else if (action.equalsIgnoreCase(ActionType.GoogleIab.toString())) {
                GooglePaymentManager.getInstance().launchPurchase(this);
            } else if (action.equalsIgnoreCase(ActionType.FBLogin.toString())) {
                FacebookLoginHelper.getInstance().login(this);
            } else if (action.equalsIgnoreCase(ActionType.GoogleLogin.toString())) {
                // The window takes no touches while the sign-in flow runs, so taps cannot reach
                // this activity.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // 9 is the request code that onActivityResult matches to route the sign-in result.
                GoogleLoginManager.getInstance().launchSignIn(this, 9);
            } else if (action.equalsIgnoreCase(ActionType.Permission.toString())) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // getInstance receives this activity, but the singleton may already exist from an
                // earlier call with another context.
                PermissionHelper.getInstance(this).start(this);
            } else if (action.equalsIgnoreCase("IMAGE_PICK")) {
                ImagePickManager.getInstance().launchPicker(this);
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FacebookSdk.isInitialized() && FacebookSdk.getApplicationId() != null) {
            AppEventsLogger.activateApp(this, FacebookSdk.getApplicationId());
        }

        // The first resume directly follows onCreate. Later resumes mean the user came back from
        // the permission dialog or app settings, so the permission state is checked again, unless
        // the dialog's result already ended the flow.
        if (!firstResume && !isFinishing() && action.equalsIgnoreCase(ActionType.Permission.toString())) {
            PermissionHelper.getInstance(this).checkResult();
        }

        if (firstResume) {
            firstResume = false;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The branches are tested in order, so an FBLogin result that the helper does not
            // consume falls through to the request-code check and then to the image picker.
            if (ActionType.GoogleIab.toString().equalsIgnoreCase(action)) {
                PaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
                finish();
            } else if (ActionType.FBLogin.name().equalsIgnoreCase(action) && FacebookLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data)) {
                finish();
            } else if (requestCode == 9) {
                GoogleLoginManager.getInstance().handleSignInResult(data);
                finish();
            } else {
                ImagePickManager.getInstance().onActivityResult(requestCode, resultCode, data);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logInfo("MainActivity onActivityResult Crash");
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded, and PermissionHelper ignores request codes other
        // than its own.
        PermissionHelper.getInstance(this).onRequestResult(requestCode, permissions, grantResults);
    }

    /**
     * The constant names are the values sent as "action_key" and compared case-insensitively; the
     * image pick action is a plain string outside this enum.
     */
    public enum ActionType {
        GoogleIab,
        FBLogin,
        GoogleLogin,
        Permission
    }

}
