/*
 * Holds the fields of a single purchase as strings. The four-argument constructor sets product,
 * amount, currency and extra, and leaves the account, server, role, order, token, transaction and
 * payload fields empty until their setters fill them in. The JSON constructor and toJSON move all
 * thirteen fields under identical key names.
 */
package com.quatetia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase. toJSON and the JSONObject constructor carry every field, so stored order records
 * round-trip through this class.
 */
public class PaymentParam {
    /**
     * These four fields have no initializer, so they hold whatever the caller passed, including
     * null; toJSON then drops a null field, because put with a null value removes the key.
     */
    private String productId;
    private String amount;
    private String currencyCode;
    private String extra;
    /**
     * Starting at empty strings means an object built from the four-argument constructor still
     * writes these keys as "" instead of leaving them out.
     */
    private String accountId = "";
    private String serverId = "";
    private String serverName = "";
    private String roleId = "";
    private String roleName = "";
    private String orderId = "";
    private String token = "";
    private String transactionId = "";
    private String payload = "";

    public PaymentParam(String productId, String amount, String currencyCode, String extra) {
        this.productId = productId;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.extra = extra;
    }

    /**
     * optString gives "" for a missing key, so a record without a key reads back with that field
     * empty rather than null; a field that was null when written therefore reads back as "".
     */
    public PaymentParam(JSONObject json) {
        productId = json.optString("productId");
        amount = json.optString("amount");
        currencyCode = json.optString("currencyCode");
        extra = json.optString("extra");
        accountId = json.optString("accountId");
        serverId = json.optString("serverId");
        serverName = json.optString("serverName");
        roleId = json.optString("roleId");
        roleName = json.optString("roleName");
        orderId = json.optString("orderId");
        token = json.optString("token");
        transactionId = json.optString("transactionId");
        payload = json.optString("payload");
    }

    /**
     * Builds a fresh object on each call, so later setter calls do not change an object already
     * returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("amount", amount);
            json.put("currencyCode", currencyCode);
            json.put("extra", extra);
            json.put("accountId", accountId);
            json.put("serverId", serverId);
            json.put("serverName", serverName);
            json.put("roleId", roleId);
            json.put("roleName", roleName);
            json.put("orderId", orderId);
            json.put("token", token);
            json.put("transactionId", transactionId);
            json.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getProductId() {
        return productId;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getExtra() {
        return extra;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * None of the setters checks its value; whatever is set here is what toJSON writes under the
     * matching key.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
