/*
 * Shows the email-and-password login page and turns each button into a request or a page change.
 * If a last user with an email was saved, the account field is prefilled and the login button
 * sends that user's account id and token. Editing the account or focusing the password field drops
 * that match and clears the password. Otherwise the email and password are checked here and sent
 * as a sign-in request. Guest, Facebook and Google buttons start their own logins, the social ones
 * hidden when their config id is empty, and every reply goes to the base class's request
 * callbacks.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.ResourceUtil;

public class AccountLoginView extends BaseLinearLayout {
    /**
     * The saved last user; it is non-null whenever mAccountMatched is true, because both are set
     * together only at the end of initViews.
     */
    private SdkUser mUser;
    private EditText mAccountEdit;
    private EditText mPasswdEdit;
    /**
     * True while the account field still holds the saved user's email, so login uses the stored
     * token instead of a password.
     */
    private boolean mAccountMatched;
    /**
     * Icon taps counted by the click listener and read by clickResetTask one second after the last
     * tap.
     */
    private int mIconClickCount;
    private int tapCount=0;

    /**
     * Uses the activity held by ActivityHolder as the context.
     */
    public AccountLoginView() {
        super(ActivityHolder.getActivity());
    }

    public AccountLoginView(Context context) {
        super(context);
    }

    public AccountLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountLoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initViews() {
        mAccountEdit = (EditText) findViewById(getIdRes("account_edit"));
        mAccountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String account = mAccountEdit.getText().toString().trim();
                // Validates only when the field loses focus on a visible page, so the error shows
                // early; the result is ignored because login validates again.
                if (isShown() && !hasFocus) {
                    isEmailValid(account);
                }
            }
        });
        mAccountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String account = mAccountEdit.getText().toString().trim();
                if (mAccountMatched && !mUser.getEmail().equals(account)) {
                    mAccountMatched = false;
                    mPasswdEdit.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable ed) {
            }
        });

        mPasswdEdit = (EditText) findViewById(getIdRes("passwd_edit"));
        mPasswdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the password while matched means the user will type one, so the token
                // login is dropped and the field cleared.
                if (hasFocus && mAccountMatched) {
                    mAccountMatched = false;
                    mPasswdEdit.setText("");
                }
            }
        });
        mPasswdEdit.setTypeface(Typeface.DEFAULT);

        findViewById(ResourceUtil.getViewId("btnLogin"))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Token path: no password is read or checked.
                        if (mAccountMatched && mUser != null) {
                            sendRequest(RequestFactory.createTokenRequest(mUser.getAccountId(), mUser.getToken()));
                        } else {
                            String account = mAccountEdit.getText().toString()
                                    .trim();
                            // The password is checked only after the email passes, so at most one
                            // field error shows per tap.
                            if (isEmailValid(account)) {
                                String pw = mPasswdEdit.getText().toString().trim();
                                if (isPasswordValid(pw)) {
                                    sendRequest(RequestFactory.createSigninRequest(account, pw));
                                }
                            }
                        }
                    }
                });

        findViewById(getIdRes("btnLoginViewRegister")).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showView(RegisterView.newInstance(getContext()));
                    }
                });

        findViewById(getIdRes("btnLoginViewForgetPw")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showView(ForgetPasswdView.newInstance(getContext()));
            }
        });


        View iconView = findViewById(getIdRes("icon_iv"));
        if (iconView != null) {
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap restarts a one-second timer, so clickResetTask runs only after a
                    // pause and taps must come less than a second apart to keep counting.
                    mIconClickCount++;
                    Handler handler = QuatetiaSDK.getInstance().getHandler();
                    handler.removeCallbacks(clickResetTask);
                    handler.postDelayed(clickResetTask, 1000);
                }
            });
        }
        findViewById(getIdRes("btnQuickLogin")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(RequestFactory.createGuestRequest());
            }
        });

        // Facebook login is offered only when the FBid config value is non-empty; otherwise the
        // button is hidden.
        if (!TextUtils.isEmpty(PrefStore.getConfigValue("FBid"))) {
            findViewById(getIdRes("btnFbLogin")).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWith(LoginType.facebook);
                }
            });
        } else {
            findViewById(getIdRes("btnFbLogin")).setVisibility(GONE);
        }
       View  googleView=findViewById(getIdRes("btnGoogleLogin"));
        // The Google button may be absent from the layout, so it is null-checked before the config
        // check.
        if ( googleView != null) {
            if(TextUtils.isEmpty(PrefStore.getConfigValue("googleId"))){
                googleView.setVisibility(GONE);
            }else{
                googleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginWith(LoginType.google);
                    }
                });
            }
        }
        // Prefills only when the last user has a non-empty email, and the login button then uses
        // that user's token; otherwise mUser stays null.
        SdkUser user = AnalyticsManager.getInstance().loadLastUser();
        if (user != null && user.getEmail() != null && user.getEmail().length() > 0) {
            mUser = user;
            mAccountEdit.setText(mUser.getEmail());
            mAccountMatched = true;
        }
    }

    // Eleven quick taps on the icon toggle logging; otherwise the tap count resets
    private Runnable clickResetTask = new Runnable() {
        @Override
        public void run() {
            // Exactly 11 taps toggles logging; a pause after 10 or 12 taps resets the count to
            // zero.
            if (mIconClickCount == 11) {
                DebugConfig.setLogEnabled(!DebugConfig.isLogEnabled());
            } else {
                mIconClickCount = 0;
            }
        }
    };

    private boolean isPasswordValid(String pw) {
        // The password arrives trimmed; an empty one shows the field's hint as the error.
        if (pw == null || pw.length() == 0) {
            showFieldError(mPasswdEdit, mPasswdEdit.getHint().toString());
            return false;
        }
        // Six characters is the minimum: abc12 fails with the length message, abc123 passes.
        if (pw.length() < 6) {
            showFieldErrorRes(mPasswdEdit,
                    getStringRes("quatetia_common_passwd_length_err"));
            return false;
        }
        return true;
    }

    private boolean isEmailValid(String account) {
        // An empty account asks for input, a malformed one shows the format error, and only a
        // well-formed email returns true.
        if (account != null && account.length() != 0) {
            if (!isValidEmail(account)) {
                showFieldErrorRes(mAccountEdit,
                        getStringRes("quatetia_email_format_error"));
            } else {
                return true;
            }
        } else {
            showFieldError(mAccountEdit, getContext().getString(ResourceUtil.getStringId("quatetia_input_account")));
        }
        return false;
    }

    public static AccountLoginView newInstance(Context context) {
        AccountLoginView view = null;
        // A null context gives null; otherwise the layout is inflated without a parent, its root
        // must be this class for the cast, and initViews wires it.
        if (context != null) {
            view = (AccountLoginView) LayoutInflater.from(context).inflate(getLayoutId("quatetia_view_login"),
                    null);
            view.initViews();
        }
        return view;
    }

    @Override
    public boolean isFullPage() {
        return true;
    }
}
