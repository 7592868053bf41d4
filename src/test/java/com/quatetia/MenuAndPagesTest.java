package com.quatetia;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.ui.floating.FloatButton;
import com.unity3d.host.Device;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuAndPagesTest extends SdkTestBase {

    private static SolraLorUnityActivity loggedIn() throws Exception {
        SolraLorUnityActivity game = startGame();
        game.login(new JSONObject().put("loginUrl", server.loginUrl()).put("platform", "Android").toString());
        Device.settle();
        Device.tap("btnQuickLogin");
        waitFor(() -> !unity("LoginSus").isEmpty());
        Device.settle();
        return game;
    }

    private static FloatButton button(View v) {
        if (v instanceof FloatButton) return (FloatButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FloatButton b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        SolraLorUnityActivity game = loggedIn();
        System.out.println("XX top dialog " + Device.topDialog() + " activities " + Device.activities());
        FloatButton b = button(game.getWindow().getDecorView());
        System.out.println("XX button " + b + (b == null ? "" : " vis=" + b.getVisibility() + " x=" + b.getLeft() + " y=" + b.getTop() + " w=" + b.getWidth() + " shown=" + b.isShown()));
        System.out.println("XX online " + sent("online").size());
        waitFor(() -> Device.topDialog() != null);
        Dialog d = Device.topDialog();
        System.out.println("XX dialog " + d);
        Device.pass(6000);
        System.out.println("XX after " + Device.topDialog());
    }
}
