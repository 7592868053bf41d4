/*
 * Full-page form for upgrading the stored account with an email and password. The account field is
 * filtered as it is typed and checked for email format when it loses focus. The upgrade button
 * checks email, password, confirmation and their match in that order, stopping at the first error,
 * which is shown on its field. An upgrade request is sent only when the stored user has no email
 * yet; otherwise, as with back, the page just closes.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.DialogManager;
import com.quatetia.sdk.utils.ResourceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateAccountView extends BaseLinearLayout {
  private EditText accountEdit;
  private EditText passwordEdit;
  private EditText commitPasswordEdit;

  public UpdateAccountView() {
    super(ActivityHolder.getActivity());
  }
  public UpdateAccountView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public UpdateAccountView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UpdateAccountView(Context context) {
    super(context);
  }

  @Override
  public void initViews() {
    accountEdit = (EditText) findViewById(getIdRes("account_edit"));
    accountEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Validates only on focus loss, so errors appear when the user leaves the field rather
        // than on each keystroke.
        String email = accountEdit.getText().toString().trim();
        if (!hasFocus) {
          checkEmail(email);
        }        
      }
    });
    accountEdit.addTextChangedListener(new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String originEmail = accountEdit.getText().toString();
        String email = filterAccount(originEmail);
        // setText below fires this listener again; that second pass sees already filtered text and
        // returns here, which ends the loop.
        if (originEmail.equals(email)) {
          return;
        }
        accountEdit.setText(email);
        // Puts the cursor at the end of the filtered text so typing carries on from there.
        accountEdit.setSelection(email.length());
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void afterTextChanged(Editable s) {}
    });
    passwordEdit = (EditText) findViewById(getIdRes("passwd_edit"));
    passwordEdit.setTypeface(Typeface.DEFAULT);
    commitPasswordEdit = (EditText) findViewById(getIdRes("commit_passwd_edit"));
    commitPasswordEdit.setTypeface(Typeface.DEFAULT);
    TextView button = (TextView) findViewById(ResourceUtil.getViewId("btnUpgrade"));
    final CheckBox policyCheckbox = (CheckBox) findViewById(ResourceUtil.getViewId("policy_checkbox"));
    button.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        String email = accountEdit.getText().toString().trim();
        if (!checkEmail(email)) {
          return;
        }
        String passwd = passwordEdit.getText().toString().trim();
        // checkPassword gives 0 for empty and -1 for too short, both below 1; empty shows the
        // field's hint as the error, too short shows the length message.
        int passwdResp = checkPassword(passwd);
        if (passwdResp < 1) {
          showFieldError(passwordEdit, passwdResp == 0 ? passwordEdit.getHint().toString() : getResources().getString(BaseLinearLayout.getStringRes("quatetia_common_passwd_length_err")));
          return;
        }
        String commitPwd = commitPasswordEdit.getText().toString().trim();
        int commitPResp = checkPassword(commitPwd);
        if (commitPResp < 1) {
          showFieldError(commitPasswordEdit, commitPResp == 0 ? commitPasswordEdit.getHint().toString() : getResources().getString(BaseLinearLayout.getStringRes("quatetia_common_passwd_length_err")));
          return;
        }
        // Both values were trimmed, so "abc123" and " abc123 " count as matching.
        if (!passwd.equals(commitPwd)) {
          showFieldErrorRes(commitPasswordEdit, BaseLinearLayout.getStringRes("quatetia_change_dlg_disagree"));
          return;
        }
        // The request is built from the stored user plus the new email and password; a stored user
        // that already has an email skips the request and the page closes.
        SdkUser user = AnalyticsManager.getInstance().loadLastUser();
        if (TextUtils.isEmpty(user.getEmail())) {
          sendRequest(RequestFactory.createUpgradeRequest(user, email, passwd));
        } else {
          DialogManager.getInstance().dismissCurrent();
        }
      }
    });

    findViewById(getIdRes("back")).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogManager.getInstance().dismissCurrent();
      }
    });
  }

  // Strips characters not allowed in an account name and lower-cases the rest
  public static String filterAccount(String origin) {
    String regEx = "[^a-zA-Z0-9.@_-]";
    Pattern p = Pattern.compile(regEx);
    Matcher m = p.matcher(origin);
    return m.replaceAll("").trim().toLowerCase();
  }

  /**
   * Returns true only for non-empty input that passes isValidEmail; empty input shows the field's
   * hint as the error, and a bad format shows the format message.
   */
  private boolean checkEmail(String email) {
    boolean isEmail = false;
    if (email != null && email.length() != 0) {
      if (!isValidEmail(email)) {
        showFieldErrorRes(accountEdit, getStringRes("quatetia_email_format_error"));
      } else {
        isEmail = true;
      }
    } else {
      showFieldError(accountEdit, accountEdit.getHint().toString());
    }
    return isEmail;
  }

  @Override
  public boolean isFullPage() {
    return true;
  }

  // 0 when empty, -1 when shorter than 6 characters, 1 otherwise
  private int checkPassword(String password) {
    // Callers trim first, so "  abc12 " has length 5 and returns -1, while "abc123" returns 1.
    if (password != null && password.length()!=0) {
      if (password.length() < 6) {
        return -1;
      } else {
        return 1;
      }
    } 
    else {
      return 0;
    }
  }

  public static UpdateAccountView create(Context context) {
    UpdateAccountView view = null;
    if (context != null) {
      // Returns null for a null context; the cast needs the layout root to be an
      // UpdateAccountView, and initViews is called here right after inflation.
      view = (UpdateAccountView) LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("quatetia_view_update"), null);
      view.initViews();
    }
    return view;
  }

  @Override
  public String getViewTitle() {
    return getContext().getString(ResourceUtil.getStringId("quatetia_upgrade_account"));
  }
}
