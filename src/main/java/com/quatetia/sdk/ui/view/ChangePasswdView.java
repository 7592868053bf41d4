/*
 * Runs the password change for the last stored user: create inflates the layout and calls
 * initViews, which binds the three password fields and the buttons. On a tap, the handler checks
 * the fields in place: the old password, the new one and the confirmation must each be non-empty
 * and at least 6 characters, and the new one must match the confirmation. Only then is a change
 * request sent. It carries the old password, the new password and the token of the user that
 * AnalyticsManager last stored. The back button and a successful reply both close the current
 * dialog page.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.DialogManager;
import com.quatetia.sdk.utils.ResourceUtil;

import org.json.JSONObject;

/**
 * Password change page for the stored user. A successful reply is not a login, so handleLoginData
 * only tells the player and closes the dialog.
 */
public class ChangePasswdView extends BaseLinearLayout {
    /**
     * These three fields are set only by initViews, which create calls right after inflation, so
     * the click handler can always use them.
     */
    private EditText oldPasswordEdit;
    private EditText passwordEdit;
    private EditText commitPasswordEdit;

    /**
     * Takes its context from the activity that ActivityHolder holds.
     */
    public ChangePasswdView() {
        super(ActivityHolder.getActivity());
    }

    public ChangePasswdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChangePasswdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangePasswdView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        oldPasswordEdit = (EditText) findViewById(getIdRes("old_passwd_edit"));
        oldPasswordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit = (EditText) findViewById(getIdRes("passwd_edit"));
        passwordEdit.setTypeface(Typeface.DEFAULT);
        commitPasswordEdit = (EditText) findViewById(getIdRes("commit_passwd_edit"));
        commitPasswordEdit.setTypeface(Typeface.DEFAULT);

        findViewById(getIdRes("btnChangePw")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any loading indicator is dismissed first, so a failed check leaves none on
                // screen.
                dismissLoading();
                // Checks run in field order and stop at the first failure.
                String oldPasswd = oldPasswordEdit.getText().toString().trim();
                if (!checkField(oldPasswordEdit, oldPasswd)) {
                    return;
                }
                String passwd = passwordEdit.getText().toString().trim();
                if (!checkField(passwordEdit, passwd)) {
                    return;
                }
                String commitPwd = commitPasswordEdit.getText().toString().trim();
                if (!checkField(commitPasswordEdit, commitPwd)) {
                    return;
                }
                // The match is checked only after all three fields pass on their own, so a
                // mismatch always marks the confirmation field: "abcdef" against "abcdeg" shows
                // the disagree message there.
                if (!passwd.equals(commitPwd)) {
                    showFieldErrorRes(commitPasswordEdit, getStringRes("quatetia_change_dlg_disagree"));
                    return;
                }
                // The token comes from the stored user, not from any field; with no stored user an
                // error shows and nothing is sent.
                SdkUser user = AnalyticsManager.getInstance().loadLastUser();
                if (user == null) {
                    showErrorRes(getStringRes("quatetia_change_pw_no_user"));
                    return;
                }
                // The confirmation is not sent; it only gates the request.
                sendRequest(RequestFactory.createPasswordChangeRequest(oldPasswd, passwd, user.getToken()));
            }
        });

        findViewById(getIdRes("back")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only the current page of the dialog.
                DialogManager.getInstance().dismissCurrent();
            }
        });
    }

    /**
     * Shows the field's hint when empty and the length error when shorter than 6 characters.
     */
    private boolean checkField(EditText field, String password) {
        // Worked cases: "" gives 0 and shows the field's hint, "abc" gives -1 and shows the length
        // error, "abcdef" gives 1 and passes.
        int result = checkPassword(password);
        // One branch covers both failures, 0 and -1, and picks the message by which one it was.
        if (result < 1) {
            showFieldError(field, result == 0 ? field.getHint().toString()
                    : getResources().getString(getStringRes("quatetia_common_passwd_length_err")));
            return false;
        }
        return true;
    }

    // 0 when empty, -1 when shorter than 6 characters, 1 otherwise
    private int checkPassword(String password) {
        // The caller trims first, so a field of only spaces counts as empty here.
        if (password == null || password.length() == 0) {
            return 0;
        }
        // Exactly 6 characters pass; 5 give -1.
        return password.length() < 6 ? -1 : 1;
    }

    @Override
    public void handleLoginData(JSONObject obj) {
        // The success text is shown before the page closes.
        showDialog(getContext().getString(getStringRes("quatetia_change_pw_success")));
        // The close is posted to the view's message queue, so it runs after this call returns
        // rather than inside the reply handling.
        post(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().dismissCurrent();
            }
        });
    }

    @Override
    public boolean isFullPage() {
        // A full page, unlike the register page that sits on top of the login page.
        return true;
    }

    /**
     * Returns null when context is null; views are bound right after inflation.
     */
    public static ChangePasswdView create(Context context) {
        ChangePasswdView view = null;
        if (context != null) {
            // The cast requires the root of this layout to be a ChangePasswdView.
            view = (ChangePasswdView) LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("quatetia_view_change_pw"), null);
            view.initViews();
        }
        return view;
    }

    @Override
    public String getViewTitle() {
        // The title comes from the string resource named by ResourceUtil.
        return getContext().getString(ResourceUtil.getStringId("quatetia_change_pw"));
    }
}
