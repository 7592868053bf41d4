/*
 * Shows the password-reset page: an email field checked here and sent as a reset request, at most
 * once an hour per address. When the reply data reaches handleLoginData, the base login handling
 * is replaced, so no user is stored. Instead the send time is saved under the email, which is the
 * value the hourly check reads, and a message page naming the address is pushed. A back button
 * closes the dialog pages, and a run of quick taps on the info text sets a debug flag.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.DialogManager;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.ResourceUtil;
import com.quatetia.sdk.utils.SdkLog;

import org.json.JSONObject;

public class ForgetPasswdView extends BaseLinearLayout {
    private EditText mEmailEdit;
    /**
     * Info-text taps, read by clickResetTask one second after the last tap.
     */
    private int clickCount;

    public ForgetPasswdView() {
        super(ActivityHolder.getActivity());
    }

    public ForgetPasswdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ForgetPasswdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForgetPasswdView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        TextView infoView = (TextView) findViewById(ResourceUtil.getViewId("text_mes"));
        // The message text is set from a string resource id.
        infoView.setText(ResourceUtil.getStringId("quatetia_find_pwd_message"));
        mEmailEdit = (EditText) findViewById(getIdRes("account_edit"));

        findViewById(getIdRes("btnForgetPw")).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard before validating.
                        dismissLoading();
                        String email = mEmailEdit.getText().toString().trim();
                        // An empty email shows the field hint as the error, a malformed one the
                        // format error.
                        if (email == null || email.length() == 0) {
                            showFieldError(mEmailEdit, mEmailEdit.getHint().toString());
                        } else if (!isValidEmail(email)) {
                            showFieldErrorRes(mEmailEdit, getStringRes("quatetia_email_format_error"));
                        } else {
                            // The last reset time is stored per email, with 0 meaning none.
                            // An hour must pass, so a request 59 minutes after the last is
                            // refused and one 60 minutes after is sent.
                            long lastRequestTime = PrefStore.getLong(email, 0);
                            // don't allow request in an hour
                            if (lastRequestTime > 0 && System.currentTimeMillis() - lastRequestTime < DateUtils.HOUR_IN_MILLIS) {
                                showErrorRes(getStringRes("quatetia_forget_pw_tips"));
                                return;
                            }
                            // The time is stored only when the reply arrives, so a failed request
                            // does not start the hour.
                            sendRequest(RequestFactory.createPasswordResetRequest(email));
                        }
                    }
                });
        findViewById(ResourceUtil.getViewId("back")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure while closing the pages is printed and otherwise ignored.
                    DialogManager.getInstance().dismissAllBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        infoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkLog.logInfo("Click");
                clickCount++;
                Handler handler = QuatetiaSDK.getInstance()
                        .getHandler();
                // Removing and reposting restarts the one-second wait on each tap.
                handler.removeCallbacks(clickResetTask);
                handler.postDelayed(clickResetTask, 1000);
            }
        });
    }

    // Ten quick taps on the message text enable debug tracking; otherwise the tap count resets
    private Runnable clickResetTask = new Runnable() {
        @Override
        public void run() {
            // Exactly 10 taps sets the flag and shows a toast; a pause at any other count resets
            // it to zero.
            if (clickCount == 10) {
                Toast.makeText(ActivityHolder.getContext(), "已开启打点调试", Toast.LENGTH_SHORT).show();
                DebugConfig.debugEnabled = true;
            } else {
                clickCount = 0;
            }
        }
    };

    public static ForgetPasswdView newInstance(Context context) {
        ForgetPasswdView view = null;
        // A null context gives null; the inflated root must be this class, and initViews wires it
        // before it is returned.
        if (context != null) {
            view = (ForgetPasswdView) LayoutInflater.from(context).inflate(getLayoutId("quatetia_view_forget_pw"),
                    null);
            view.initViews();
        }
        return view;
    }

    /**
     * Called on the request's thread, so the page change is posted to the view's thread.
     */
    @Override
    public void handleLoginData(JSONObject obj) {
        post(new Runnable() {
            @Override
            public void run() {
                showSentMessage();
            }
        });
    }

    private void showSentMessage() {
        // The trimmed email is both the throttle key and the text colored in the message.
        String sentEmail = mEmailEdit.getText().toString().trim();
        PrefStore.saveLong(sentEmail, System.currentTimeMillis());
        // The format string gets the untrimmed text, and the span starts where the trimmed email
        // first appears in the result.
        SpannableString message = new SpannableString(getContext().getString(ResourceUtil.getStringId("quatetia_to_email"), mEmailEdit.getText().toString()));
        int colorStart = message.toString().indexOf(sentEmail);
        message.setSpan(new ForegroundColorSpan(Color.parseColor("#20a3b3")), colorStart, colorStart + sentEmail.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置指定位置颜色

        showView(SdkMessageView.create(getContext(), null, message));
        // The field is cleared last, after its text has been read for the key and the message.
        mEmailEdit.setText("");
    }

    @Override
    public String getViewTitle() {
        // The title is the find-password string resource.
        return getContext().getString(ResourceUtil.getStringId("quatetia_find_pwd"));
    }
}
