package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.DialogManager;
import com.quatetia.sdk.utils.ResourceUtil;

/**
 * Sign-up page with email and password. The reply goes through BaseLinearLayout.handleLoginData,
 * so a new account is logged in right away.
 */
public class RegisterView extends BaseLinearLayout {
    private EditText mAccountEdit;
    private EditText mPasswdEdit;

    public RegisterView() {
        super(ActivityHolder.getActivity());
    }

    public RegisterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegisterView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        mAccountEdit = (EditText) findViewById(getIdRes("account_edit"));
        mPasswdEdit = (EditText) findViewById(getIdRes("passwd_edit"));
        mPasswdEdit.setTypeface(Typeface.DEFAULT);

        findViewById(getIdRes("btnRegister")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissLoading();
                // Email is checked before password, so at most one field error shows per tap.
                String account = mAccountEdit.getText().toString().trim();
                if (isEmailValid(account)) {
                    String pw = mPasswdEdit.getText().toString().trim();
                    if (isPasswordValid(pw)) {
                        sendRequest(RequestFactory.createSignupRequest(account, pw));
                    }
                }
            }
        });

        findViewById(getIdRes("back")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().dismissAllBackPressed();
            }
        });
    }

    /**
     * Same checks as the login page: empty shows the hint, fewer than 6 characters the length
     * error.
     */
    private boolean isPasswordValid(String pw) {
        if (pw == null || pw.length() == 0) {
            showFieldError(mPasswdEdit, mPasswdEdit.getHint().toString());
            return false;
        }
        if (pw.length() < 6) {
            showFieldErrorRes(mPasswdEdit, getStringRes("quatetia_common_passwd_length_err"));
            return false;
        }
        return true;
    }

    /**
     * Returns true only for a non-empty, well-formed email; every false result shows an error.
     */
    private boolean isEmailValid(String account) {
        if (account == null || account.length() == 0) {
            showFieldError(mAccountEdit, getContext().getString(getStringRes("quatetia_input_account")));
            return false;
        }
        if (!isValidEmail(account)) {
            showFieldErrorRes(mAccountEdit, getStringRes("quatetia_email_format_error"));
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null context; otherwise inflates the layout and wires it via initViews.
     */
    public static RegisterView newInstance(Context context) {
        RegisterView view = null;
        if (context != null) {
            view = (RegisterView) LayoutInflater.from(context).inflate(getLayoutId("quatetia_view_register"),
                    null);
            view.initViews();
        }
        return view;
    }

    /**
     * Not a full page: it sits on top of the login page, and SdkDialog only pops pages that are
     * not full pages, which is what the back button relies on.
     */
    @Override
    public boolean isFullPage() {
        return false;
    }

    @Override
    public String getViewTitle() {
        return getContext().getString(ResourceUtil.getStringId("quatetia_register_account"));
    }
}
