package com.quatetia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account, built from the "data" object of a login reply. toJSONString writes the
 * same keys back, so a stored user reads back through the constructor.
 */
public class SdkUser {
    private String accountId;
    private String token;
    private String email;
    private int isRegister;

    public SdkUser(JSONObject data) {
        accountId = data.optString("accountId");
        token = data.optString("token");
        email = data.optString("email");
        isRegister = data.optInt("isRegister");
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    /**
     * 1 when the login created the account.
     */
    public int getIsRegister() {
        return isRegister;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", accountId);
            json.put("token", token);
            json.put("email", email);
            json.put("isRegister", isRegister);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
