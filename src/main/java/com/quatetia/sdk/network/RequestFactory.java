/*
 * Static factories, one per API call: each fills a parameter map, picks a path and calls
 * createRequest. createRequest URL-encodes every value through HttpRequestBuilder and targets the
 * configured base URL. Passwords go through EncryptUtil.md5 before they are added to the map. The
 * returned HttpRequest is not started, so the caller attaches a callback and runs it.
 */
package com.quatetia.sdk.network;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.SdkUser;
import com.quatetia.sdk.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

public class RequestFactory {

    /**
     * A null extra gives a request with only the common and identity fields; a null key or value
     * in extra makes addParam throw NullPointerException, for example a sign-in with no email.
     */
    public static HttpRequest createRequest(String path, HashMap<String, String> extra) {
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(ApiConfig.getBaseUrl(), path);
        if (extra != null) {
            for (String key : extra.keySet()) {
                builder.addParam(key, extra.get(key));
            }
        }
        return builder.build();
    }

    /**
     * Network diagnostics reuse the custom-event path, tagged "netanalysis".
     */
    public static HttpRequest createNetAnalysisRequest(String data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("trackingCustomerEvent", "netanalysis");
        params.put("data", data);
        return createRequest("tracking-customer-event", params);
    }

    public static HttpRequest createTokenRequest(String accountId, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("accountId", accountId);
        params.put("token", token);
        return createRequest("token", params);
    }

    public static HttpRequest createSigninRequest(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        // The argument is replaced by EncryptUtil's output before storing, so only that output is
        // put in the request.
        password = EncryptUtil.md5(password);
        params.put("password", password);
        return createRequest("signin", params);
    }

    public static HttpRequest createGuestRequest() {
        return createRequest("guest", null);
    }

    public static HttpRequest createVipClubRequest() {
        return createRequest("vip-club", null);
    }

    public static HttpRequest createThirdPartyRequest(String thirdType, String thirdAccessToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("thirdAccessToken", thirdAccessToken);
        params.put("thirdType", thirdType);
        return createRequest("third", params);
    }

    public static HttpRequest createPasswordChangeRequest(String currentPassword, String newPassword, String token) {
        HashMap<String, String> params = new HashMap<>();
        currentPassword = EncryptUtil.md5(currentPassword);
        newPassword = EncryptUtil.md5(newPassword);
        params.put("currentPassword", currentPassword);
        params.put("newPassword", newPassword);
        // Taken from the already-converted new password, so confirmPassword always equals
        // newPassword.
        params.put("confirmPassword", newPassword);
        params.put("token", token);
        return createRequest("password-change", params);
    }

    public static HttpRequest createPasswordResetRequest(String email) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        return createRequest("password-reset-request", params);
    }

    public static HttpRequest createSignupRequest(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        password = EncryptUtil.md5(password);
        params.put("password", password);
        return createRequest("signup", params);
    }

    public static HttpRequest createUpgradeRequest(SdkUser user, String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        // Account ID and token come from the user object; a null user throws NullPointerException
        // before any request exists.
        params.put("accountId", user.getAccountId());
        params.put("token", user.getToken());
        params.put("email", email);
        params.put("password", EncryptUtil.md5(password));
        return createRequest("upgrade", params);
    }

    public static HttpRequest createInstallTrackingRequest() {
        return createRequest("tracking-install", null);
    }

    public static HttpRequest createOpenTrackingRequest() {
        return createRequest("tracking-open", null);
    }

    public static HttpRequest createServerTrackingRequest() {
        return createRequest("tracking-server", null);
    }

    public static HttpRequest createRoleTrackingRequest() {
        return createRequest("tracking-role", null);
    }

    /**
     * The level is sent as text, so level 12 becomes "12".
     */
    public static HttpRequest createOpenServerRequest(int level) {
        HashMap<String, String> params = new HashMap<>();
        params.put("level", level + "");
        return createRequest("tracking-open-server", params);
    }

    public static HttpRequest createCustomEventRequest(String event, Map<String, Object> data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("trackingCustomerEvent", event);
        // data is turned into text with Map.toString, e.g. {coins=5}, not JSON, in the map's own
        // iteration order; a null data map throws NullPointerException.
        params.put("data", data.toString());
        return createRequest("tracking-customer-event", params);
    }

    public static HttpRequest createEmulatorEventRequest(String data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("trackingCustomerEvent", "emulator_event");
        params.put("data", data);
        return createRequest("tracking-customer-event", params);
    }

    public static HttpRequest createOnlineRequest() {
        return createRequest("online", null);
    }

    /**
     * Every getter must return non-null, extra included, because addParam rejects null values and
     * createRequest would throw.
     */
    public static HttpRequest createPaymentRequest(PaymentParam param) {
        HashMap<String, String> p = new HashMap<>();
        p.put("productId", param.getProductId());
        p.put("extra", param.getExtra());
        p.put("amount", param.getAmount());
        p.put("currencyCode", param.getCurrencyCode());
        // Account, server and role values set here take precedence in buildJson, which fills these
        // keys from CommonParams only when they are absent.
        p.put("accountId", param.getAccountId());
        p.put("serverId", param.getServerId());
        p.put("serverName", param.getServerName());
        p.put("roleId", param.getRoleId());
        p.put("roleName", param.getRoleName());
        return createRequest("tpp", p);
    }

    /**
     * Sends the same order fields as createPaymentRequest plus receipt, transactionId and
     * developerPayload, with the same rule that none may be null.
     */
    public static HttpRequest createVerifyPurchaseRequest(PaymentParam param) {
        HashMap<String, String> p2 = new HashMap<>();
        p2.put("productId", param.getProductId());
        p2.put("extra", param.getExtra());
        p2.put("amount", param.getAmount());
        p2.put("currencyCode", param.getCurrencyCode());
        // PaymentParam's token is sent under the name "receipt".
        p2.put("receipt", param.getToken());
        p2.put("transactionId", param.getTransactionId());
        p2.put("developerPayload", param.getPayload());
        p2.put("accountId", param.getAccountId());
        p2.put("serverId", param.getServerId());
        p2.put("serverName", param.getServerName());
        p2.put("roleId", param.getRoleId());
        p2.put("roleName", param.getRoleName());
        return createRequest("google-play-verify", p2);
    }

    public static HttpRequest createIpcRequest() {
        return createRequest("ipc", null);
    }
}
