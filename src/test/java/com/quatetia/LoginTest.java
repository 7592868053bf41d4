package com.quatetia;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.core.DebugConfig;
import com.unity3d.host.Device;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends SdkTestBase {

    private SolraLorUnityActivity openLogin() throws Exception {
        SolraLorUnityActivity game = startGame();
        game.login(new JSONObject().put("loginUrl", server.loginUrl()).put("platform", "Android").toString());
        Device.settle();
        return game;
    }

    private static JSONObject signUp(String email, String password) throws Exception {
        return new JSONObject(RequestFactory.createSignupRequest(email, password).startOutOfSelfThread()).getJSONObject("data");
    }

    @Test
    public void accountLogin() throws Exception {
        DebugConfig.setLogEnabled(true);
        JSONObject account = signUp("ann@example.com", "secret1");
        openLogin();
        System.out.println("TOP " + Device.topDialog());
        Device.type("account_edit", "ann@example.com");
        Device.type("passwd_edit", "secret1");
        Device.tap("btnLogin");
        waitFor(() -> !unity("LoginSus").isEmpty());
        Device.settle();
        System.out.println("TOP " + Device.topDialog());
        assertEquals(account.getString("accountId"), new JSONObject(unity("LoginSus").get(0)).getString("uid"));
        assertNull(Device.topDialog());
    }
}
