/*
 * Drives a quick-login page built on an existing view: it greets the last stored user, at once
 * checks that user's saved token with the server, and on success finishes login after a pause.
 * Request callbacks arrive through HttpCallback and are posted to rootView, so their UI work runs
 * on the main thread. The userChose flag is shared state: once the user taps switch or bind, the
 * pending success, failure and delayed-finish paths stop acting. A non-200 result or a failed
 * request clears the stored user and reopens account login, unless the user already chose.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.login.MessagePoller;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.DialogManager;
import com.quatetia.sdk.ui.dialog.SdkDialog;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.ResourceUtil;

import org.json.JSONObject;

public class QuickLoginController implements HttpCallback {

  private View welcomeView;

  /**
   * Set on the UI thread by the bind and switch buttons, and read by the posted callbacks and the
   * delayed finish, which run on that same thread.
   */
  private boolean userChose = false;
  private SdkUser user;
  private Context context;
  private View rootView;

  public QuickLoginController(View view) {
    // Needs a stored last user; setup reads its email, account id and token without a null check.
    this.user = AnalyticsManager.getInstance().loadLastUser();
    this.context = ActivityHolder.getContext();
    this.rootView = view;
    setup();
  }

  private void setup() {
    welcomeView = rootView.findViewById(idOf("welcomeView"));
    boolean isGuestCase = false;
    // An account with an email is greeted by email; one without is treated as a guest, greeted by
    // account id, and offered the bind button.
    if (!TextUtils.isEmpty(user.getEmail())) {
      ((TextView) rootView.findViewById(idOf("welcomeTextView"))).setText(context.getResources().getString(stringIdOf("quatetia_quick_login_user"), user.getEmail()));
      isGuestCase = false;
    } else {
      ((TextView) rootView.findViewById(idOf("welcomeTextView"))).setText(context.getResources().getString(stringIdOf("quatetia_quick_login_guest"), user.getAccountId()));
      isGuestCase = true;
    }

    View bindAccountButton = rootView.findViewById(idOf("quickLoginViewBindBtn"));
    if (isGuestCase) {
      bindAccountButton.setVisibility(View.VISIBLE);
      bindAccountButton.setOnClickListener(new View.OnClickListener() {

        public void onClick(View view){
          userChose = true;
          // Closes this page before opening the account-upgrade dialog, so the two are not shown
          // together.
          DialogManager.getInstance().dismissCurrent();
          new SdkDialog(ActivityHolder.getActivity(),SdkDialog.DialogMode.UpdateAccount).show();
        }
      });

    } else {
      bindAccountButton.setVisibility(View.GONE);
    }

    rootView.findViewById(idOf("quickLoginViewSwitchBtn")).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        userChose = true;
        switchToAccountLogin();
      }
    });
    // Sent only after both listeners are set, so a tap during the request already sets userChose.
    sendRequest(RequestFactory.createTokenRequest(user.getAccountId(), user.getToken()));
  }

  private void switchToAccountLogin() {
    // Drops the saved user both in storage and in this field, then replaces this page with the
    // default login dialog.
    AnalyticsManager.getInstance().clearUser();
    user = null;
    DialogManager.getInstance().dismissCurrent();
    new SdkDialog(ActivityHolder.getActivity()).show();
  }

  protected static int idOf(String name) {
    return ResourceUtil.getViewId(name);
  }

  protected static int stringIdOf(String name) {
    return ResourceUtil.getStringId(name);
  }


  protected void sendRequest(HttpRequest request) {
    if (request != null) {
      request.setHttpCallback(this);
      request.start();
    }
  }

  @Override
  public void requestDidStart(HttpRequest request) {
    rootView.post(new Runnable() {
      public void run() {
        DialogManager.getInstance().showProgress();
      }
    });
  }

  @Override
  public void requestDidSuccess(HttpRequest request, final JSONObject json) {
    rootView.post(new Runnable() {
      public void run() {
        DialogManager.getInstance().hideProgress();
        // A switch or bind tapped meanwhile has already closed this page.
        if (userChose) {
          return;
        }
        welcomeView.setVisibility(View.VISIBLE);
        try {
          // A missing resultCode throws here; the catch only logs it, leaving the welcome view
          // shown with progress hidden.
          int resultCode = json.getInt("resultCode");
          if (resultCode != 200) {
            switchToAccountLogin();
          } else {
            handleLoginData(json.optJSONObject("data")); 
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }

    });
  }

  /**
   * Stores the returned user and starts notices and message polling at once, but reports success
   * to the game's listener only after the delay.
   */
  public void handleLoginData(JSONObject result) {
    final SdkUser loggedUser = new SdkUser(result);
    AnalyticsManager.getInstance().setUser(loggedUser);
    QuatetiaSDK.getInstance().showNoticeDialog();
    MessagePoller.getInstance().startPolling();

    // Finish the login after a delay unless the user picked another action meanwhile
    rootView.postDelayed(new Runnable() {

      @Override
      public void run() {
        if(!userChose){
          QuatetiaSDK.getInstance().getAccountListener().didLoginSuccess(loggedUser);
          DialogManager.getInstance().dismissCurrent();

          // The floating game menu is set up only when the config value isShowFloatWindow equals
          // "1", compared ignoring case; attachTo is passed null.
          if("1".equalsIgnoreCase(PrefStore.getConfigValue("isShowFloatWindow"))){
            GameMenu.getInstance().initMenu();
            GameMenu.getInstance().attachTo(null);
          }
        }

      }
    }, 3000);
  }

  @Override
  public void requestDidFailed(HttpRequest request, Exception e) {
    e.printStackTrace();
    rootView.post(new Runnable() {
      public void run() {
        DialogManager.getInstance().hideProgress();
        // A failed request also clears the stored user and reopens login, unless the user already
        // chose.
        if (!userChose) {
          switchToAccountLogin();
        }
      }
    });

  }

}
