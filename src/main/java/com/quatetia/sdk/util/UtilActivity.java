/*
 * Hosts short-lived work for other SDK components. The intent's "action_key" extra decides whether
 * the in-app purchase handler, the permission helper or a channel login plugin gets this activity
 * in onCreate, and an unrecognised action finishes it at once. Results come back through
 * onRequestPermissionsResult and onActivityResult, which route them by the same stored action and
 * then close the activity. Action strings are matched case-insensitively against ActionType
 * constant names.
 */
package com.quatetia.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import esf.ChannelManager;
import esf.ChannelPlugin;
import esf.IapActivityHandler;
import esf.PermissionHelper;
import esf.SdkLog;

public class UtilActivity extends Activity {
    /**
     * Read once in onCreate and reused by onActivityResult, so a result goes to the same handler
     * that started the flow.
     */
    private String currentAction;
    private boolean firstResume = true;

    /**
     * No constant overrides toString, so toString() and name() give the same text and the
     * comparisons below can use either.
     */
    public enum ActionType {
        GoogleIab,
        FBLogin,
        GoogleLogin,
        Permission,
        OneStoreIab,
        OneStoreLogin,
        HwLogin,
        HwIap,
        HwPayLogin,
        LineLogin,
        TwitterLogin
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            currentAction = getIntent().getStringExtra("action_key");

            if (currentAction != null) {
                // With no action extra nothing is dispatched and the activity is not finished
                // here.
                if (currentAction.equalsIgnoreCase(ActionType.HwIap.toString())
                        || currentAction.equalsIgnoreCase(ActionType.OneStoreIab.toString())) {
                    // Both purchase actions share one handler, which is handed this activity to
                    // run its flow.
                    IapActivityHandler.getInstance().onActivityCreated(this);
                } else if (currentAction.equalsIgnoreCase(ActionType.Permission.toString())) {
                    // Ignore touches while the permission request is shown
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    PermissionHelper.getInstance(this).requestPermissions(this);
                } else if (currentAction.equalsIgnoreCase(ActionType.TwitterLogin.name())
                        || currentAction.equalsIgnoreCase(ActionType.LineLogin.name())
                        || currentAction.equalsIgnoreCase(ActionType.HwPayLogin.name())
                        || currentAction.equalsIgnoreCase(ActionType.HwLogin.name())
                        || currentAction.equalsIgnoreCase(ActionType.FBLogin.toString())
                        || currentAction.equalsIgnoreCase(ActionType.GoogleLogin.toString())
                        || currentAction.equalsIgnoreCase(ActionType.OneStoreLogin.name())) {
                    // The action string itself is the lookup key; if no plugin is found, no flow
                    // starts and the activity is not finished here.
                    ChannelPlugin plugin = ChannelManager.getInstance().getPlugin(currentAction);

                    if (plugin != null) {
                        // Touch blocking is added only once a plugin exists to handle the login.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        plugin.onActivityCreated(this);
                    }
                } else {
                    // Any other action value closes the activity immediately.
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup closes the activity rather than leaving it open.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the outcome to PermissionHelper, which made the request in onCreate.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Among the non-login actions, only the two purchase actions forward their result; any
            // other action just finishes below.
            if (!currentAction.equalsIgnoreCase(ActionType.TwitterLogin.name())
                    && !currentAction.equalsIgnoreCase(ActionType.LineLogin.name())
                    && !currentAction.equalsIgnoreCase(ActionType.HwPayLogin.name())
                    && !currentAction.equalsIgnoreCase(ActionType.HwLogin.name())
                    && !currentAction.equalsIgnoreCase(ActionType.FBLogin.toString())
                    && !currentAction.equalsIgnoreCase(ActionType.GoogleLogin.toString())
                    && !currentAction.equalsIgnoreCase(ActionType.OneStoreLogin.name())) {
                if (currentAction.equalsIgnoreCase(ActionType.HwIap.name())
                        || currentAction.equalsIgnoreCase(ActionType.OneStoreIab.name())) {
                    IapActivityHandler.getInstance().onActivityResult(requestCode, resultCode, data);
                }
            } else {
                ChannelPlugin plugin = ChannelManager.getInstance().getPlugin(currentAction);

                if (plugin != null) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    plugin.onActivityResult(requestCode, resultCode, data);
                }
            }
            // Reached after every branch, so each result ends this activity.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.log("UtilActivity onActivityResult Crash");
            finish();
        }
    }
}
