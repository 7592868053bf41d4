/*
 * A full-page quick-login layout for the last stored user: initViews greets the user by email or,
 * lacking one, by account id, and wires two buttons. Login sends a token request for the saved
 * account through the inherited sendRequest, while switch clears the stored user and swaps in the
 * account-login page. Server errors with code 40002 get their own alert that leads to account
 * login; any other code goes to the base class.
 */
package com.quatetia.sdk.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.utils.DialogUtils;
import com.quatetia.sdk.utils.ResourceUtil;

public class QuickLoginView extends BaseLinearLayout {
  private SdkUser user;

  /**
   * The no-argument form takes the activity held by ActivityHolder as its context.
   */
  public QuickLoginView() {
    super(ActivityHolder.getActivity());
  }

  public QuickLoginView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public QuickLoginView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public QuickLoginView(Context context) {
    super(context);
  }

  @Override
  public void initViews() {
    // Needs a stored last user, since its email, account id and token are read without a null
    // check.
    user = AnalyticsManager.getInstance().loadLastUser();
    if (!TextUtils.isEmpty(user.getEmail())) {
      ((TextView)findViewById(getIdRes("welcomeTextView"))).setText(getResources().getString(getStringRes("quatetia_quick_login_user"), user.getEmail()));
    } else {
      ((TextView)findViewById(getIdRes("welcomeTextView"))).setText(getResources().getString(getStringRes("quatetia_quick_login_guest"), user.getAccountId()));
    }

    findViewById(ResourceUtil.getViewId("quickLoginViewSwitchBtn")).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The stored user is cleared before navigating, so the account-login page starts without
        // it.
        AnalyticsManager.getInstance().clearUser();
        showView(AccountLoginView.newInstance(getContext()));
      }
    });

    findViewById(ResourceUtil.getViewId("quickLoginViewLoginBtn")).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Uses the user loaded in initViews, not a fresh read at tap time.
        sendRequest(RequestFactory.createTokenRequest(user.getAccountId(), user.getToken()));
      }
    });
  }

  @Override
  public boolean isFullPage() {
    return true;
  }



  @Override
  protected void showServerError(int resultCode, final String msg) {
    // The alert is built inside a post to the view's handler, so it is shown on that handler's
    // thread even when the error is reported elsewhere; the server message is its body and its
    // only button opens account login.
    if (resultCode == 40002) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          Activity activity = ActivityHolder.getActivity();
          AlertDialog.Builder builder = DialogUtils.createAlertBuilder(activity, "Quatetia", msg);
          builder.setPositiveButton(activity.getString(ResourceUtil.getStringId("quatetia_btn_done")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showView(AccountLoginView.newInstance(getContext()));
            }
          });
          builder.show();
        }

      });
    } else {
      super.showServerError(resultCode, msg);
    }
  }
}
