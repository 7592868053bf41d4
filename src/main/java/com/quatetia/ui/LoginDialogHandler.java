/*
 * Registers the SDK's login handler from a static initializer when the class loads. startLogin
 * opens the login dialog with a listener that turns each button (email, register, guest, token,
 * auto, Facebook, Google, Naver, Huawei) into an HttpRequest, while loginWithOppo does the same
 * for the Oppo plugin without the dialog. Every request is sent through sendRequest, which
 * attaches one shared HttpCallback. That callback stores the returned user in UserSession, shows
 * success or errors on the dialog view and clears the in-progress flag. The view is supplied later
 * through setView, so most calls on it first check for null.
 */
package com.quatetia.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.util.UtilActivity;

import esf.AppContext;
import esf.ChannelCallback;
import esf.ChannelManager;
import esf.HttpCallback;
import esf.LoginDialogLauncher;
import esf.LoginDialogListener;
import esf.LoginDialogView;
import esf.LoginHandler;
import esf.LoginRequestFactory;
import esf.MainThreadRunner;
import esf.OAuthCallback;
import esf.PrefsStore;
import esf.ResourceLookup;
import esf.SdkLog;
import esf.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

// 登录事件处理类。
public class LoginDialogHandler {

    static {
        // Runs once when the class loads: if the Google plugin is available, a sign-in is started
        // before the handler is registered.
        if (ChannelManager.getInstance().getGooglePlugin() != null) {
            ChannelManager.getInstance().getGooglePlugin().signIn(new ChannelCallback() {
            });
        }

        ChannelManager.getInstance().setLoginHandler(new LoginHandler() {
            // View of the current dialog, set through setView. While it is null, a successful
            // login saves and notifies immediately instead of waiting for a dismissal.
            LoginDialogView listener;
            // Stops a second dialog from opening during an active flow; a response, an error or a
            // dialog dismissal clears it.
            boolean loginInProgress = false;
            // True until the first startLogin call, which is the only call allowed to offer auto
            // login.
            private boolean firstLogin = true;

            // One callback serves every request sent through sendRequest, so all login kinds
            // report their outcome the same way.
            private HttpCallback requestCallback = new HttpCallback() {
                @Override
                public void onRequestStart(HttpRequest request) {
                    if (listener != null) {
                        listener.showLoading();
                    }
                }

                @Override
                public void onResponse(HttpRequest request, JSONObject response) {
                    try {
                        int resultCode = response.optInt("resultCode");
                        // Both 200 and 40009 count as success. For 40009 the server's message is
                        // also shown as a toast after the session is set up.
                        if (resultCode == 200 || resultCode == 40009) {
                            if (listener != null) {
                                listener.hideLoading();
                            }
                            // A password reset reply carries no user, so handling stops after
                            // telling the view the mail was sent.
                            if (request.getAction().equals("password-reset-request")) {
                                listener.onPasswordResetSent();
                                return;
                            }
                            final JSONObject data = response.optJSONObject("data");

                            final SdkUser user = new SdkUser(data);

                            // The user becomes current at once. Saving and the login or register
                            // notification are deferred until the success dialog is dismissed, if
                            // a view exists.
                            UserSession.getInstance().setCurrentUser(user);
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    UserSession.getInstance().saveUserInfo(data);
                                    // A value of 1 reports a new registration; any other value
                                    // reports an ordinary login.
                                    if (user.getIsRegister() == 1) {
                                        UserSession.getInstance().notifyRegister(user);
                                    } else {
                                        UserSession.getInstance().notifyLogin(user);
                                    }
                                }
                            };

                            if (listener != null) {
                                listener.setOnDismissAction(runnable);
                                listener.showLoginSuccess(user.getEmail(), user.getAccountId());
                            } else {
                                runnable.run();
                            }

                            // Remembered for savedEmail to prefill the form. An empty email leaves
                            // the previously stored one unchanged.
                            if (!TextUtils.isEmpty(user.getEmail())) {
                                PrefsStore.put("user_email", user.getEmail());
                            }

                            if (resultCode == 40009) {
                                String message = response.optString("message");
                                showToast(message);
                            }
                        } else {
                            String message = response.optString("message");

                            // A non-empty data array replaces the message with its first element,
                            // e.g. {"message":"fail","data":["Email taken"]} shows "Email taken".
                            JSONArray array = response.optJSONArray("data");
                            if (array != null && array.length() > 0) {
                                message = array.getString(0);
                            }

                            if (listener != null) {
                                listener.hideLoading();
                                listener.showError(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Reached when the response cannot be read as expected; the view shows the
                        // localized "quatetia_json_parse_error" string.
                        if (listener != null) {
                            listener.hideLoading();
                            listener.showError(AppContext.getResources().getString(ResourceLookup.getStringId(AppContext.getContext(), "quatetia_json_parse_error")));
                        }
                    } finally {
                        // Cleared in finally so a later startLogin can proceed even if handling
                        // threw.
                        if (loginInProgress) {
                            loginInProgress = false;
                        }

                        // After every response, a Google sign-in is started again when that plugin
                        // is present.
                        if (ChannelManager.getInstance().getGooglePlugin() != null) {
                            ChannelManager.getInstance().getGooglePlugin().signIn(new ChannelCallback() {
                            });
                        }
                    }
                }

                @Override
                public void onError(HttpRequest request, Exception error) {
                    if (listener != null) {
                        listener.hideLoading();
                        // The exception's localized message is appended to a fixed "Login failed "
                        // prefix.
                        listener.showError("Login failed " + error.getLocalizedMessage());
                    }

                    if (loginInProgress) {
                        loginInProgress = false;
                    }

                    if (ChannelManager.getInstance().getGooglePlugin() != null) {
                        ChannelManager.getInstance().getGooglePlugin().signIn(new ChannelCallback() {
                        });
                    }
                }
            };

            private void sendRequest(HttpRequest request) {
                // A null request is dropped without attaching the callback or starting anything.
                if (request == null) return;
                request.setCallback(requestCallback);
                request.start();
            }

            private void showToast(String msg) {
                final String message = msg;

                // The Toast is shown from inside a Runnable posted through MainThreadRunner, not
                // on the calling thread.
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void startLogin(boolean forceNormal, boolean backEnabled) {
                // A call made while a flow is active only logs and returns.
                if (loginInProgress) {
                    SdkLog.log("Login is in progress");
                    return;
                }

                loginInProgress = true;

                // Auto login starts enabled when a Google web client id is stored and the Google
                // plugin is loaded.
                boolean autoLogin = !TextUtils.isEmpty(PrefsStore.get("googleWebClientId")) &&
                        ChannelManager.getInstance().getGooglePlugin() != null;

                // A remembered last user also enables it unless forceNormal is set. forceNormal
                // does not undo the Google case: with a client id and the plugin present,
                // autoLogin stays true.
                if (!forceNormal && UserSession.getInstance().getLastUser() != null) autoLogin = true;
                // Auto login is only offered the first time the dialog is shown
                if (firstLogin) {
                    firstLogin = false;
                } else {
                    // Later calls always pass false; for example, a second startLogin with a saved
                    // user shows the normal form.
                    autoLogin = false;
                }

                LoginDialogLauncher.show(AppContext.getActivity(), new LoginDialogListener() {
                    @Override
                    public void onFacebookLogin() {
                        UserSession.getInstance().trackStep("step_press_fb_login_btn");

                        // The Facebook token and id are sent as a "facebook" third-party login,
                        // with null for the refresh token and the last two arguments.
                        ChannelManager.getInstance().getPlugin(UtilActivity.ActionType.FBLogin.name())
                                .login(AppContext.getActivity(), new OAuthCallback() {

                                    @Override
                                    public void onSuccess(Map<String, String> response) {
                                        String accessToken = response.get("token");
                                        String userId = response.get("id");

                                        HttpRequest request = LoginRequestFactory.thirdPartyLogin(LoginDialogHandler.LoginType.facebook.name(),
                                                accessToken, null, userId, null, null);

                                        sendRequest(request);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        SdkLog.log(msg);
                                        if (listener != null) {
                                            listener.showError(String.format("Facebook login failed (%s)", msg));
                                        }
                                    }

                                    // A cancelled Facebook login shows nothing and sends no
                                    // request.
                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }

                    @Override
                    public void onGoogleLogin() {
                        UserSession.getInstance().trackStep("step_press_google_login_btn");

                        ChannelManager.getInstance().getPlugin(UtilActivity.ActionType.GoogleLogin.name())
                                .login(AppContext.getActivity(), new OAuthCallback() {
                                    @Override
                                    public void onSuccess(Map<String, String> response) {
                                        // The Google result is sent as the token, whether it holds
                                        // an access token or a code, together with the user id
                                        // under the type "google".
                                        String accessTokenOrCode = response.get("token");
                                        String userId = response.get("id");

                                        HttpRequest request = LoginRequestFactory.thirdPartyLogin(LoginDialogHandler.LoginType.google.name(),
                                                accessTokenOrCode, null, userId, null, null);

                                        sendRequest(request);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        SdkLog.log(msg);
                                        if (listener != null) {
                                            listener.showError(String.format("Google login failed (%s)", msg));
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }

                    @Override
                    public void onNormalLogin(String email, String password) {
                        UserSession.getInstance().trackStep("step_press_normal_login_btn");

                        HttpRequest request = LoginRequestFactory.emailLogin(email, password);
                        sendRequest(request);
                    }

                    @Override
                    public void onRegisterLogin(boolean guestAccount, String email, String password) {
                        UserSession.getInstance().trackStep("step_press_register_login_btn");

                        // Guest accounts bind the email and password to the current user's account
                        // id and token, and nothing is sent if there is no current user. Other
                        // users register a new account.
                        if (guestAccount) {
                            SdkUser user = UserSession.getInstance().getCurrentUser();
                            if (user == null) {
                                return;
                            }

                            HttpRequest request = LoginRequestFactory.bindEmail(user.getAccountId(), user.getToken(),
                                    email, password);

                            sendRequest(request);
                        } else {
                            HttpRequest request = LoginRequestFactory.register(email, password);
                            sendRequest(request);
                        }
                    }

                    @Override
                    public void onFastLogin() {
                        UserSession.getInstance().trackStep("step_press_fast_login_btn");

                        HttpRequest request = LoginRequestFactory.guestLogin();
                        sendRequest(request);
                    }

                    @Override
                    public void onTokenLogin(String token) {
                        // Tokens starting with this prefix turn on debug logging and send no login
                        // request.
                        if (token.startsWith("abcdsamplesdk")) {
                            SdkLog.enableDebugLog();
                            return;
                        }

                        HttpRequest request = LoginRequestFactory.tokenLogin(token);
                        sendRequest(request);
                    }

                    @Override
                    public void onAutoLogin() {
                        SdkUser user = UserSession.getInstance().getLastUser();

                        // With no saved user, or one whose third type is "google_play", login goes
                        // through Google silent sign-in if canAutoGoogleLogin allows it. Any other
                        // saved user logs in again with their stored account id and token.
                        if (user == null || "google_play".equals(user.getThirdType())) {
                            if (canAutoGoogleLogin()) {
                                if (listener != null) listener.showLoading();
                                ChannelManager.getInstance().getGooglePlugin().silentSignIn(new ChannelCallback() {
                                });
                            } else {
                                if (listener != null) {
                                    listener.showError("Auto login failed");
                                }
                            }
                        } else {
                            HttpRequest request = LoginRequestFactory.autoLogin(user.getAccountId(), user.getToken());
                            sendRequest(request);
                        }
                    }

                    @Override
                    public void onNaverLogin() {
                        UserSession.getInstance().trackStep("step_press_naver_login_btn");
                        ChannelManager.getInstance().getNaverPlugin()
                                .login(AppContext.getActivity(), new OAuthCallback() {
                                    @Override
                                    public void onSuccess(Map<String, String> response) {
                                        String accessTokenOrCode = response.get("token");
                                        String refreshToken = response.get("refreshToken");

                                        // Naver sends the token and a refresh token under the type
                                        // "naver", with no user id.
                                        HttpRequest request = LoginRequestFactory.thirdPartyLogin(LoginDialogHandler.LoginType.naver.name(),
                                                accessTokenOrCode, refreshToken, null, null, null);

                                        sendRequest(request);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        SdkLog.log(msg);
                                        if (listener != null) {
                                            listener.showError("Naver login failed");
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }

                    @Override
                    public void onHuaweiLogin() {
                        ChannelManager.getInstance().getPlugin(UtilActivity.ActionType.HwLogin.name())
                                .login(AppContext.getActivity(), new OAuthCallback() {

                                    @Override
                                    public void onSuccess(Map<String, String> response) {
                                        String accessTokenOrCode = response.get("token");
                                        // Huawei's "idToken" goes in the fifth argument, whereas
                                        // Facebook and Google pass their id as the fourth.
                                        String userId = response.get("idToken");

                                        HttpRequest request = LoginRequestFactory.thirdPartyLogin(LoginDialogHandler.LoginType.huawei.name(),
                                                accessTokenOrCode, null, null, userId, null);

                                        sendRequest(request);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        SdkLog.log(msg);
                                        if (listener != null) {
                                            listener.showError("Huawei login failed");
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }

                    @Override
                    public void onDialogDismiss() {
                        // Dismissing the dialog lets startLogin open it again, even if a request
                        // is still running.
                        loginInProgress = false;
                    }

                    @Override
                    public boolean hasGoogleAccount() {
                        // Each has...Account check is true only when its stored id is non-empty.
                        String str = PrefsStore.get("googleId");
                        return !TextUtils.isEmpty(str);
                    }

                    @Override
                    public boolean hasFacebookAccount() {
                        String str = PrefsStore.get("FBid");
                        return !TextUtils.isEmpty(str);
                    }

                    @Override
                    public boolean hasNaverAccount() {
                        String str = PrefsStore.get("naverId");
                        return !TextUtils.isEmpty(str);
                    }

                    @Override
                    public boolean isHuaweiLoginOpen() {
                        String str = PrefsStore.get("isOpenHwLogin");
                        // Only the stored value "1" enables Huawei login, in any letter case;
                        // isBackCancelEnabled below requires an exact "1".
                        return "1".equalsIgnoreCase(str);
                    }

                    @Override
                    public boolean isBackCancelEnabled() {
                        String str = PrefsStore.get("backCancelDialogEnable");
                        return "1".equals(str);
                    }

                    @Override
                    public boolean canAutoGoogleLogin() {
                        // Same condition that seeds autoLogin in startLogin.
                        return !TextUtils.isEmpty(PrefsStore.get("googleWebClientId")) && ChannelManager.getInstance().getGooglePlugin() != null;
                    }

                    @Override
                    public void setView(LoginDialogView l) {
                        listener = l;
                    }

                    @Override
                    public String savedEmail() {
                        // Returns an empty string when no email has been stored.
                        return PrefsStore.getOrDefault("user_email", "");
                    }

                    @Override
                    public void logoutChannel() {
                        // Shows loading, then starts a Google sign-in.
                        if (listener != null) listener.showLoading();

                        ChannelManager.getInstance().getGooglePlugin().signIn(new ChannelCallback() {
                                                      }
                        );
                    }
                }, autoLogin, backEnabled);

                // The tracked step depends only on whether a last user exists, not on the
                // autoLogin flag passed to the dialog.
                UserSession.getInstance().trackStep(UserSession.getInstance().getLastUser() != null ? "step_show_fast_login" : "step_show_normal_login");
            }

            @Override
            public void loginWithOppo() {
                // Unlike startLogin, this path neither checks nor sets loginInProgress, and no
                // dialog view is involved.
                if (ChannelManager.getInstance().getOppoPlugin() != null) {
                    ChannelManager.getInstance().getOppoPlugin()
                            .login(AppContext.getActivity(), new OAuthCallback() {

                                @Override
                                public void onSuccess(Map<String, String> response) {
                                    String token = response.get("token");
                                    // Oppo's "ssoid" is passed in the user-id position under the
                                    // type "oppo".
                                    String ssoid = response.get("ssoid");

                                    String type = LoginDialogHandler.LoginType.oppo.name();
                                    HttpRequest request = LoginRequestFactory.thirdPartyLogin(type, token, null, ssoid, null, null);

                                    sendRequest(request);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    // Failures appear as a toast because this flow has no dialog
                                    // view to show errors on.
                                    showToast(msg);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    SdkLog.log("Make sure OPPO module is packaged into SDK");
                }
            }
        });
    }

    /**
     * Constant names are passed through name() as the third-party type strings given to
     * thirdPartyLogin, so renaming one changes the value sent.
     */
    public enum LoginType {
        facebook,
        google,
        naver,
        huawei,
        oppo
    }
}
