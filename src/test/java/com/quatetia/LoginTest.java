/*
 * Robolectric tests that walk a player through the SDK's login dialog inside a started game
 * activity. Each test first sets up server accounts or stored state (account, remembered), then
 * opens the dialog with start and login, and works its pages by view name through Device. The
 * checks cover what reached Unity (the LoginSus and LoginFail lists), which requests the server
 * got (sent), the tips line and the stored lastLoginUser preference. start must run before login
 * or string, because both read the game field it sets.
 */
package com.quatetia;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.network.HttpCallback;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.SdkDialog;
import com.quatetia.sdk.ui.dialog.WebDialog;
import com.quatetia.sdk.ui.floating.FloatButton;
import com.quatetia.sdk.ui.view.BaseLinearLayout;
import com.quatetia.sdk.utils.PrefStore;
import com.unity3d.host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The game's login call, every login page and the game server's second login, as a player goes through them. */
public class LoginTest extends SdkTestBase {

    /**
     * Set only by start(), so it stays null until a test calls start() or openLogin().
     */
    private SolraLorUnityActivity game;

    /** The game asks for the login dialog with its login server at that url. */
    private void login(String loginUrl) throws Exception {
        // Device.settle() lets the queued UI work run, so the dialog is showing before the test
        // looks for its views.
        game.login(new JSONObject().put("loginUrl", loginUrl).put("platform", "Android").toString());
        Device.settle();
    }

    /** The game started and the SDK has its config. */
    private void start() {
        game = startGame();
        // Blocks until the FBid config value is stored, which marks that the SDK's config has
        // arrived; reconfigure and the third-party button checks rely on that having happened
        // first.
        waitFor(() -> PrefStore.getConfigValue("FBid") != null);
    }

    private void openLogin() throws Exception {
        start();
        login(server.loginUrl());
    }

    /** Makes an account on the server as an earlier run of the game would have; returns the reply's data. */
    private static JSONObject account(HttpRequest req) throws Exception {
        // A one-element array lets the anonymous callback hand back its result; join() waits for
        // the request, so reply[0] is set before it is read. A failed request leaves reply[0]
        // null, and the next line throws NullPointerException, failing the test.
        JSONObject[] reply = new JSONObject[1];
        req.setHttpCallback(new HttpCallback() {
            public void requestDidStart(HttpRequest r) {
            }

            public void requestDidSuccess(HttpRequest r, JSONObject json) {
                reply[0] = json;
            }

            public void requestDidFailed(HttpRequest r, Exception e) {
            }
        });
        req.start();
        req.join();
        return reply[0].getJSONObject("data");
    }

    /** The player of that account is remembered from an earlier run. */
    private static JSONObject remembered(HttpRequest req) throws Exception {
        // Storing the account as lastLoginUser makes the next openLogin take the stored-token path
        // (quick login header and notice) instead of showing the account page.
        JSONObject data = account(req);
        PrefStore.saveString("lastLoginUser", new SdkUser(data).toJSONString());
        return data;
    }

    private static String uid() throws Exception {
        // Reads only the first LoginSus message, so tests that log in twice must index the later
        // ones themselves.
        return new JSONObject(unity("LoginSus").get(0)).getString("uid");
    }

    /**
     * Arguments are name/text pairs: fill("a", "x", "b", "y") types x into a and y into b; an odd
     * count throws ArrayIndexOutOfBoundsException at nameText[i + 1].
     */
    private static void fill(String... nameText) {
        for (int i = 0; i < nameText.length; i += 2) {
            Device.type(nameText[i], nameText[i + 1]);
        }
    }

    private static boolean shown(String name) {
        // Device.find signals a missing view with IllegalStateException, and that maps to false;
        // any other exception still reaches the test.
        try {
            Device.find(name);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** The text of the shown tips line of the top window's page. */
    private static String tips() {
        // Returns "" rather than null when no shown tagged view exists, so assertEquals reports
        // the wrong text; a null top dialog would still throw here.
        View v = shownTagged(Device.topDialog().getWindow().getDecorView());
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private static View shownTagged(View v) {
        // A hidden view cuts off its whole subtree, so the tips line of a page that is not showing
        // is never picked.
        if (!v.isShown()) {
            return null;
        }
        // The tag check uses equals, so views with no tag are passed over without a
        // NullPointerException.
        View found = "122454124".equals(v.getTag()) ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = shownTagged(((ViewGroup) v).getChildAt(i));
                // A match deeper in the tree replaces one found above it, and a later child
                // replaces an earlier one, so the last shown match in depth-first order wins.
                found = c != null ? c : found;
            }
        }
        return found;
    }

    /** The token login succeeded: the notice pops up over the quick login header and the player closes it. */
    private static void closeNotice() {
        waitFor(() -> Device.topDialog() instanceof WebDialog);
        Device.tap("btnClose");
        Device.settle();
    }

    private static boolean loginDialogUp() {
        // getShownDialogs also keeps dialogs that were dismissed after showing, so isShowing()
        // filters them out.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SdkDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static String alert() {
        // Reads the message view of the alert on top; it throws through Device.find if no alert is
        // showing.
        return ((TextView) Device.find("message")).getText().toString();
    }

    private static boolean has(View v, Class<?> type) {
        // Depth-first search that stops at the first view of the type, including subclasses.
        if (type.isInstance(v)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String string(String name) {
        // Resolves the string resource by name in the game's package, so expected texts follow the
        // app's resources instead of hard-coded words.
        return game.getString(game.getResources().getIdentifier(name, "string", game.getPackageName()));
    }

    /** Logged in: the login dialog is gone (the notice on top unless closed), messages are polled, the float menu is up. */
    private void assertAfterLogin(boolean noticeUp) {
        // The online poll starts only after a login (no polls go out before one), so its first
        // request marks that login finished.
        waitFor(() -> !sent("online").isEmpty());
        Device.settle();
        Dialog top = Device.topDialog();
        // The top dialog goes into the failure message, so a wrong window on top is named in the
        // report.
        assertTrue(String.valueOf(top), noticeUp ? top instanceof WebDialog : top == null);
        assertFalse(loginDialogUp());
        assertTrue(has(game.getWindow().getDecorView(), FloatButton.class));
    }

    @Test
    public void accountLogin() throws Exception {
        // The account must exist on the server before the dialog opens, because the sign-in below
        // goes to that server.
        JSONObject ann = account(RequestFactory.createSignupRequest("login.ann@example.com", "secret1"));
        openLogin();
        fill("account_edit", "login.ann@example.com", "passwd_edit", "secret1");
        Device.tap("btnLogin");
        waitFor(() -> !unity("LoginSus").isEmpty());
        assertEquals(ann.getString("accountId"), uid());
        // Exactly one signin request: a single tap must not send it twice.
        assertEquals(1, sent("signin").size());
        assertAfterLogin(true);
    }

    @Test
    public void registerLogsIn() throws Exception {
        // With isShowFloatWindow set to "0", the login completes but no FloatButton is added,
        // which the last assert checks.
        reconfigure("isShowFloatWindow", "0");
        openLogin();
        Device.tap("btnLoginViewRegister");
        fill("account_edit", "login.reg@example.com", "passwd_edit", "secret2");
        Device.tap("btnRegister");
        waitFor(() -> !unity("LoginSus").isEmpty());
        assertEquals("login.reg@example.com", sent("signup").get(0).optString("email"));
        // The register event is checked through the log output, since that is where it is written.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("event=register")));
        Device.settle();
        assertFalse(loginDialogUp());
        assertFalse(has(game.getWindow().getDecorView(), FloatButton.class));
    }

    @Test
    public void guestLogin() throws Exception {
        openLogin();
        Device.tap("btnQuickLogin");
        waitFor(() -> !unity("LoginSus").isEmpty());
        // Quick login sends a single guest request and needs no typed fields.
        assertEquals(1, sent("guest").size());
        assertAfterLogin(true);
    }

    @Test
    public void forgotPassword() throws Exception {
        account(RequestFactory.createSignupRequest("login.fay@example.com", "secret3"));
        openLogin();
        Device.tap("btnLoginViewForgetPw");
        Device.type("account_edit", "login.fay@example.com");
        Device.tap("btnForgetPw");
        // The first reset request shows a message page that names the email.
        waitFor(() -> shown("message_text"));
        assertTrue(((TextView) Device.find("message_text")).getText().toString().contains("login.fay@example.com"));
        Device.back();
        // After going back, the same email is sent again: this time the tips line shows and the
        // server still counts only one reset request, so the repeat stops before sending.
        Device.type("account_edit", "login.fay@example.com");
        Device.tap("btnForgetPw");
        Device.settle();
        assertEquals(string("quatetia_forget_pw_tips"), tips());
        assertEquals(1, sent("password-reset-request").size());
        Device.tap("back");
        Device.settle();
        assertTrue(shown("btnLogin"));
    }

    @Test
    public void rememberedPlayerLogsInWithStoredToken() throws Exception {
        JSONObject bob = remembered(RequestFactory.createSignupRequest("login.bob@example.com", "secret4"));
        openLogin();
        closeNotice();
        assertTrue(((TextView) Device.find("welcomeTextView")).getText().toString().contains("login.bob@example.com"));
        // The bind button is hidden for an email account; guestBindsAccount shows it appearing for
        // a guest.
        assertFalse(shown("quickLoginViewBindBtn"));
        // Right after the notice closes, nothing has reached Unity yet; the token login's LoginSus
        // comes later, so the next line waits for it.
        assertTrue(unity("LoginSus").isEmpty());
        waitFor(() -> !unity("LoginSus").isEmpty());
        // The token sent to the server is the one stored by remembered.
        assertEquals(bob.getString("token"), sent("token").get(0).optString("token"));
        assertEquals(bob.getString("accountId"), uid());
        assertAfterLogin(false);
    }

    @Test
    public void switchOpensAccountLogin() throws Exception {
        remembered(RequestFactory.createSignupRequest("login.sue@example.com", "secret5"));
        openLogin();
        closeNotice();
        Device.tap("quickLoginViewSwitchBtn");
        // The 4 s pass gives any pending token login time to report, so an empty LoginSus
        // afterwards shows that switching stopped it.
        Device.pass(4000);
        assertTrue(shown("btnLogin"));
        // Switching clears the remembered player, so the next start opens the account page.
        assertEquals("", PrefStore.getString("lastLoginUser", ""));
        assertTrue(unity("LoginSus").isEmpty());
    }

    @Test
    public void refusedTokenOpensAccountLogin() throws Exception {
        // A stored player whose token the server refuses: the dialog falls back to the account
        // page and nothing reaches Unity.
        PrefStore.saveString("lastLoginUser", "{\"accountId\":\"1\",\"token\":\"stale\",\"email\":\"\"}");
        openLogin();
        waitFor(() -> shown("btnLogin"));
        assertTrue(unity("LoginSus").isEmpty());
    }

    @Test
    public void guestBindsAccount() throws Exception {
        JSONObject guest = remembered(RequestFactory.createGuestRequest());
        openLogin();
        closeNotice();
        Device.tap("quickLoginViewBindBtn");
        Device.settle();
        // The confirm password differs on purpose; the first tap must be stopped with the disagree
        // tips.
        fill("account_edit", "login.gus@example.com", "passwd_edit", "secret6", "commit_passwd_edit", "secret7");
        Device.tap("btnUpgrade");
        Device.settle();
        assertEquals(string("quatetia_change_dlg_disagree"), tips());
        Device.type("commit_passwd_edit", "secret6");
        Device.tap("btnUpgrade");
        waitFor(() -> !unity("LoginSus").isEmpty());
        // The upgraded account keeps the guest's accountId.
        assertEquals(guest.getString("accountId"), uid());
        assertEquals("login.gus@example.com", sent("upgrade").get(0).optString("email"));
    }

    @Test
    public void changePassword() throws Exception {
        JSONObject account = remembered(RequestFactory.createSignupRequest("login.cal@example.com", "secret8"));
        start();
        // The ChangePassword page opens directly on a started game, with no login dialog first.
        new SdkDialog(game, SdkDialog.DialogMode.ChangePassword).show();
        Device.settle();
        // "12345" is five characters and is rejected by the length check, as it also is for
        // sign-in in checksStopBeforeSending.
        fill("old_passwd_edit", "secret8", "passwd_edit", "12345", "commit_passwd_edit", "12345");
        Device.tap("btnChangePw");
        Device.settle();
        assertEquals(string("quatetia_common_passwd_length_err"), tips());
        fill("passwd_edit", "secret9", "commit_passwd_edit", "secret9");
        Device.tap("btnChangePw");
        // On success the dialog closes and an alert confirms.
        waitFor(() -> !loginDialogUp());
        assertEquals(string("quatetia_change_pw_success"), alert());
        // Signing in with the new password returns the same accountId, which proves the server
        // stored the change.
        assertEquals(account.getString("accountId"),
                account(RequestFactory.createSigninRequest("login.cal@example.com", "secret9")).getString("accountId"));
        assertEquals(1, sent("password-change").size());
    }

    @Test
    public void facebookAndGoogleLogIn() throws Exception {
        openLogin();
        Device.tap("btnFbLogin");
        Device.settle();
        Map<String, String> extras = new HashMap<>();
        extras.put("access_token", "fb-token-1");
        // Device.answer plays the sign-in activity's result, here a granted reply with the access
        // token in its extras.
        Device.answer(true, extras);
        waitFor(() -> !unity("LoginSus").isEmpty());
        assertEquals("facebook", sent("third").get(0).optString("thirdType"));
        assertEquals("fb-token-1", sent("third").get(0).optString("thirdAccessToken"));

        Device.settle();
        // Clearing the remembered player makes the second login open the account page instead of
        // the token path.
        PrefStore.saveString("lastLoginUser", "");
        login(server.loginUrl());
        Device.tap("btnGoogleLogin");
        Device.settle();
        extras.clear();
        extras.put("id_token", "g-token-1");
        extras.put("email", "login.gil@example.com");
        Device.answer(true, extras);
        // The second LoginSus marks the Google login; sent("third") then holds both requests in
        // order.
        waitFor(() -> unity("LoginSus").size() == 2);
        assertEquals("google", sent("third").get(1).optString("thirdType"));
        assertEquals("g-token-1", sent("third").get(1).optString("thirdAccessToken"));
    }

    @Test
    public void thirdPartyButtonsNeedTheirIds() throws Exception {
        start();
        // Ids are cleared after the config has arrived, so the dialog built next sees them empty
        // and leaves the two buttons out.
        reconfigure("FBid", "", "googleId", "");
        login(server.loginUrl());
        assertTrue(shown("btnQuickLogin"));
        assertFalse(shown("btnFbLogin"));
        assertFalse(shown("btnGoogleLogin"));
    }

    @Test
    public void checksStopBeforeSending() throws Exception {
        start();
        // Without a loginUrl the call shows no dialog.
        game.login(new JSONObject().put("platform", "Android").toString());
        Device.settle();
        assertFalse(loginDialogUp());
        login(server.loginUrl());
        // Each row: typed account, typed password, the name of the expected tips string.
        String[][] cases = {
                {"", "secret1", "quatetia_input_account"},
                {"login.bad@", "secret1", "quatetia_email_format_error"},
                {"login.ok@example.com", "12345", "quatetia_common_passwd_length_err"},
        };
        for (String[] c : cases) {
            // fill overwrites both fields, so each row starts from its own values.
            fill("account_edit", c[0], "passwd_edit", c[1]);
            Device.tap("btnLogin");
            Device.settle();
            assertEquals(string(c[2]), tips());
        }
        Device.tap("btnLoginViewRegister");
        // The register page with an empty password shows the password hint instead of sending.
        fill("account_edit", "login.ok@example.com", "passwd_edit", "");
        Device.tap("btnRegister");
        Device.settle();
        assertEquals(string("quatetia_hint_password"), tips());
        // None of the bad inputs reached the server.
        assertTrue(sent("signin").isEmpty());
        assertTrue(sent("signup").isEmpty());
    }

    @Test
    public void serverErrorsShowAndNothingReachesUnity() throws Exception {
        account(RequestFactory.createSignupRequest("login.dan@example.com", "secret1"));
        openLogin();
        fill("account_edit", "login.dan@example.com", "passwd_edit", "wrong1");
        Device.tap("btnLogin");
        // A dialog on top that is not an SdkDialog is the error alert carrying the server's
        // message.
        waitFor(() -> Device.topDialog() != null && !(Device.topDialog() instanceof SdkDialog));
        assertEquals("wrong password", alert());
        Device.tap("ok");
        Device.settle();
        Device.tap("btnLoginViewRegister");
        fill("account_edit", "login.dan@example.com", "passwd_edit", "secret1");
        Device.tap("btnRegister");
        // A register refusal shows in the tips line instead of an alert.
        waitFor(() -> "email taken".equals(tips()));
        Device.settle();
        // A refusal without a data list shows its message; a reply without a result code, the unknown error.
        BaseLinearLayout page = (BaseLinearLayout) Device.find("RegisterView");
        // The page's callback is fed crafted replies directly, with a null request, to reach cases
        // the server does not return.
        page.requestDidSuccess(null, new JSONObject().put("resultCode", 40003).put("message", "taken"));
        Device.settle();
        assertEquals("taken", tips());
        page.requestDidSuccess(null, new JSONObject().put("message", "taken"));
        Device.settle();
        // With no resultCode the unknown-error text is followed by " -1".
        assertEquals(string("quatetia_err_unknown") + " -1", tips());
        assertTrue(unity("LoginSus").isEmpty());
        assertTrue(unity("LoginFail").isEmpty());
    }

    @Test
    public void gameServerRefusalReachesUnityAsLoginFail() throws Exception {
        // The server root is found by removing "/game/login", so other paths on it can act as the
        // game server.
        String root = server.loginUrl().replace("/game/login", "");
        start();
        login(root + "/upload");
        Device.tap("btnQuickLogin");
        waitFor(() -> !unity("LoginFail").isEmpty());
        // The game server's result code is passed through unchanged in LoginFail's resultCode.
        assertEquals(40000, new JSONObject(unity("LoginFail").get(0)).getInt("resultCode"));

        Device.settle();
        // No tap is needed here: the second LoginFail arrives without the player choosing a page.
        login(root + "/vip");
        waitFor(() -> unity("LoginFail").size() == 2);
        assertTrue(unity("LoginFail").get(1).contains("VIP club"));
        assertTrue(unity("LoginSus").isEmpty());
    }
}
