/*
 * Base for the SDK's login pages: a LinearLayout that is both an SdkView for the page stack and
 * the HTTP callback for each request it sends. Subclasses wire widgets in initViews, validate
 * input with the field-error helpers and call sendRequest, and replies come back to
 * requestDidStart, requestDidFailed and requestDidSuccess here. A successful reply goes through
 * handleLoginData, which stores the user, posts onLoginSuccess, closes the page after 300 ms and
 * starts the notice dialog and message polling. Error codes are routed to the tips view, a toast
 * or a dialog. Subclasses change the success path by overriding handleLoginData.
 */
package com.quatetia.sdk.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.tracking.TrackingManager;
import com.quatetia.sdk.helper.FacebookLoginHelper;
import com.quatetia.sdk.login.GoogleLoginManager;
import com.quatetia.sdk.login.MessagePoller;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.DialogManager;
import com.quatetia.sdk.utils.DialogUtils;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.ResourceUtil;
import com.quatetia.sdk.utils.SdkLog;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseLinearLayout extends LinearLayout implements HttpCallback, SdkView {
    /**
     * Tips view found by tag inside this page on the first error and then reused; it stays null if
     * the layout has none, and errors fall back to toasts.
     */
    private SdkTipsTextView mTipsView;

    public BaseLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLinearLayout(Context context) {
        super(context);
    }

    @Override
    public LayoutParams getSdkViewLayoutParams() {
        // Pages fill their container in both directions.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public String getViewTitle() {
        return null;
    }

    @Override
    public boolean hasWarningChild() {
        // Only a page with more than one child is checked, and only its last child, which answers
        // for itself if it is an SdkView.
        if (getChildCount() > 1) {
            View v = getChildAt(getChildCount() - 1);
            if (v instanceof SdkView) {
                return ((SdkView) v).hasWarningChild();
            }
        }
        return false;
    }

    public void initViews() {
    }

    protected void showView(SdkView view) {
        DialogManager.getInstance().pushPage(view);
    }

    protected void dismissLoading() {
        // Only hides the soft keyboard through DialogManager.
        DialogManager.getInstance().hideKeyboard(getContext());
    }

    @Override
    public boolean isFullPage() {
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    protected void showError(final String msg) {
        // The UI work is posted to the view's handler so callers on any thread can report errors.
        SdkLog.logInfo("error msg: " + msg + ", msg length: " + msg.length());
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mTipsView == null) {
                    mTipsView = (SdkTipsTextView) findViewWithTag("122454124");
                }
                if (mTipsView != null) {
                    mTipsView.showTips(msg);
                } else {
                    showToast(msg);
                }
            }
        });
    }

    protected void showDialog(final String msg) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityHolder.getActivity();
                // Uses the activity from ActivityHolder, not this view's context; the done
                // button's listener is empty, so tapping it only closes the dialog.
                AlertDialog.Builder builder = DialogUtils.createAlertBuilder(activity, "Quatetia", msg);
                builder.setPositiveButton(activity.getString(ResourceUtil.getStringId("quatetia_btn_done")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.show();
            }
        });

    }

    protected void showToast(final String msg) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showErrorRes(int res) {
        showError(getContext().getResources().getString(res));
    }

    protected void markFieldError(EditText field) {
        // Marks the field only when its direct parent is a WarningLinearLayout; other fields get
        // just the message.
        if (field != null && field.getParent() instanceof WarningLinearLayout) {
            ((WarningLinearLayout) field.getParent()).showWarning();
        }
    }

    public boolean isValidEmail(String s) {
        boolean matches;
        String regStr = ".*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        try {
            Pattern p = Pattern.compile(regStr);
            Matcher matcher = p.matcher(s);
            matches = matcher.matches();
        } catch (Exception e) {
            matches = false;
        }
        return matches;

    }

    public void showFieldError(EditText field, String msg) {
        showError(msg);
        markFieldError(field);
    }

    public void showFieldErrorRes(EditText field, int msgId) {
        showErrorRes(msgId);
        markFieldError(field);
    }

    protected static int getLayoutId(String name) {
        return ResourceUtil.getLayoutId(name);
    }

    protected static int getIdRes(String name) {
        return ResourceUtil.getViewId(name);
    }

    protected static int getStringRes(String name) {
        return ResourceUtil.getStringId(name);
    }

    protected void sendRequest(HttpRequest req) {
        // A null request is ignored; otherwise this view becomes its callback before it starts.
        if (req != null) {
            req.setHttpCallback(this);
            req.start();
        }
    }

    protected void loginWith(LoginType type) {
        if (type == LoginType.facebook) {
            loginWithFacebook();
        } else if (type == LoginType.google) {
            loginWithGoogle();
        }
    }


    protected void loginWithFacebook() {
        // Facebook failures and cancels are ignored; only a token leads to a third-party request.
        FacebookLoginHelper.getInstance().loginWithCallback(new FacebookLoginHelper.LoginCallback() {
            @Override
            public void onSuccess(String token) {
                HttpRequest httpRequestThird = RequestFactory.createThirdPartyRequest(LoginType.facebook.toString(), token);
                sendRequest(httpRequestThird);
            }

            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    protected void loginWithGoogle() {
        // Progress shows before sign-in and is hidden on both outcomes before any request starts.
        DialogManager.getInstance().showProgress();
        GoogleLoginManager.getInstance().signIn(ActivityHolder.getActivity(), new GoogleLoginManager.GoogleLoginListener() {
            @Override
            public void onSuccess(String token, String uid) {
                DialogManager.getInstance().hideProgress();
                SdkLog.logInfo("Google Login OnSuccess");
                HttpRequest httpRequestThird = RequestFactory.createThirdPartyRequest(LoginType.google.toString(), token);
                sendRequest(httpRequestThird);
            }

            @Override
            public void onError(int resultCode) {
                DialogManager.getInstance().hideProgress();
                SdkLog.logInfo("Google Login onFail " + resultCode);
            }
        });
    }

    @Override
    public void requestDidStart(HttpRequest r) {
        // Progress shown here is hidden at the top of both the failure and success callbacks.
        DialogManager.getInstance().showProgress();
    }

    @Override
    public void requestDidFailed(HttpRequest r, Exception e) {
        DialogManager.getInstance().hideProgress();
        // A JSONException adds " -1" to the unknown-error text, setting parse failures apart from
        // other failures.
        String msg = getContext().getResources().getString(getStringRes("quatetia_err_unknown"))
                + (e instanceof JSONException ? " -1" : "");
        showError(msg);
    }

    @Override
    public void requestDidSuccess(HttpRequest r, JSONObject json) {
        try {
            DialogManager.getInstance().hideProgress();
            // A reply without resultCode throws here and is reported through requestDidFailed.
            int resultCode = json.getInt("resultCode");
            if (resultCode != 200) {
                String message = json.optString("message");
                // 40009 still logs the user in with its data and also shows the server message in
                // a dialog.
                if (resultCode == 40009) {
                    handleLoginData(json.optJSONObject("data"));
                    showDialog(message);
                } else {
                    // For other codes the first entry of a data array, when present, replaces the
                    // message.
                    JSONArray errors = json.optJSONArray("data");
                    if (errors != null && errors.length() > 0) {
                        message = errors.getString(0);
                    }
                    showServerError(resultCode, message);
                }
            } else {
                // Code 200 logs in with the data object.
                handleLoginData(json.optJSONObject("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that cannot be handled shows as a failed request.
            requestDidFailed(r, e);
        }

    }

    public void handleLoginData(JSONObject obj) {
        // The user is stored before onLoginSuccess is posted, so listeners and trackers run after
        // it is set.
        SdkUser user = new SdkUser(obj);
        AnalyticsManager.getInstance().setUser(user);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                onLoginSuccess(user);
            }
        });
        // The page close is queued 300 ms after the success work, which was posted first on the
        // same handler.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().dismissCurrent();
            }
        }, 300);
        QuatetiaSDK.getInstance().showNoticeDialog();
        MessagePoller.getInstance().startPolling();
    }

    // Long messages go to a dialog, short ones to the tips view
    protected void showServerError(int errCode, final String message) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // More than 12 characters opens a dialog; a 12-character message such as Bad
                // password goes to the tips view.
                if (message.length() > 12) {
                    showDialog(message);
                } else {
                    showError(message);
                }
            }
        });
    }

    public enum LoginType {
        facebook,
        google
    }

    protected void onLoginSuccess(SdkUser user) {
        // The listener is told only when one is set and the user is non-null.
        if (QuatetiaSDK.getInstance().getAccountListener() != null && user != null) {
            QuatetiaSDK.getInstance().getAccountListener().didLoginSuccess(user);
        }
        String eventName = "login";
        // isRegister 1 names the event register and any other value login; the same name goes to
        // both trackers.
        int isReg = user.getIsRegister();
        if (isReg == 1) {
            eventName = "register";
        }
        Map<String, Object> params = TrackingManager.buildParams(new Object[]{user.getAccountId(),
                user.getEmail()});
        Bundle bundle = new Bundle();
        bundle.putString("accountId", user.getAccountId());
        bundle.putString("email", user.getEmail());
        AnalyticsManager.getInstance().trackFacebookEvent(eventName, bundle);
        TrackingManager.getInstance().trackEvent(eventName, params);
        String showFloatMenu = PrefStore.getConfigValue("isShowFloatWindow");
        // The floating menu is attached only when the isShowFloatWindow config value is 1,
        // compared ignoring case.
        if ("1".equalsIgnoreCase(showFloatMenu)) {
            GameMenu.getInstance().initMenu();
            GameMenu.getInstance().attachTo(null);
        }
    }
}
