package com.quatetia;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.billing.PaymentManager;
import com.quatetia.sdk.billing.iab.util.IabHelper;
import com.quatetia.sdk.billing.iab.util.Purchase;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.network.HttpRequest;
import com.quatetia.sdk.network.RequestFactory;
import com.quatetia.sdk.ui.dialog.PaymentWebDialog;
import com.quatetia.sdk.utils.PrefStore;
import com.unity3d.host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends SdkTestBase {
    private static final String BUY = "{\"strShopId2\":\"gem100\",\"amount\":\"4.99\",\"currency\":\"USD\",\"extra\":\"x1\"}";
    private static final String PAID = "{\"intResult\" : 1}";
    private static final String FAILED = "{\"intResult\" : 0}";

    private static int logs(String text) {
        return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    private static JSONArray google() {
        return PrefStore.getOrders("google");
    }

    @Test
    public void storeUnavailableReportsSetupFailed() {
        SolraLorUnityActivity game = startGame();
        waitFor(() -> logs("InAppBilling Init failed") == 1);
        game.buy(BUY);
        Device.settle();
        assertEquals(2, logs("InAppBilling Init failed"));
        assertEquals(0, google().length());
        assertTrue(unity("PayBack").isEmpty());
    }

    @Test
    public void storePurchase() throws Exception {
        DebugConfig.setLogEnabled(true);
        IabHelper.setBillingAvailable(true);
        SolraLorUnityActivity game = startGame();
        game.buy(BUY);
        Device.settle();
        assertEquals(1, google().length());
        Intent store = Device.started().get(Device.started().size() - 1);
        System.out.println("STARTED " + Device.started());
        Device.answer(false, null);
        waitFor(() -> unity("PayBack").size() == 1);
        assertEquals(FAILED, unity("PayBack").get(0));
        game.buy(BUY);
        Device.settle();
        Device.answer(true, null);
        waitFor(() -> unity("PayBack").size() == 2);
        assertEquals(PAID, unity("PayBack").get(1));
        waitFor(() -> sent("google-play-verify").size() == 1);
        System.out.println("VERIFY " + sent("google-play-verify"));
        waitFor(() -> google().length() == 1);
        System.out.println("ORDERS " + google());
    }

    @Test
    public void webPage() throws Exception {
        SolraLorUnityActivity game = startGame();
        reconfigure("isOpenTPayment", "1", "payType", 3);
        game.enterGame("{\"roleID\":\"r1\",\"roleName\":\"Hero\",\"level\":3}");
        waitFor(() -> sent("tracking-open-server").size() == 1);
        Device.settle();
        game.buy(BUY);
        waitFor(() -> sent("tpp").size() == 1);
        Device.settle();
        System.out.println("TOP " + Device.topDialog());
        WebView web = (WebView) Device.find("webview");
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
        Device.tap("btnClose");
        Device.settle();
        System.out.println("FINISH " + logs("SDK buy finish"));
    }
}
