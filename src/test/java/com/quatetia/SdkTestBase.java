package com.quatetia;

import android.Manifest;
import android.app.Activity;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.Solralor.SolralorUtils.ClipboardTools;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.quatetia.image.ImagePickManager;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.billing.PaymentManager;
import com.quatetia.sdk.billing.iab.GooglePaymentManager;
import com.quatetia.sdk.billing.iab.util.IabHelper;
import com.quatetia.sdk.billing.iab.util.WalletChecker;
import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.core.DeviceInfo;
import com.quatetia.sdk.helper.FacebookLoginHelper;
import com.quatetia.sdk.login.DownloadStatReporter;
import com.quatetia.sdk.login.GoogleLoginManager;
import com.quatetia.sdk.login.MessagePoller;
import com.quatetia.sdk.netanalysis.NetworkAnalyzer;
import com.quatetia.sdk.network.ApiClient;
import com.quatetia.sdk.permission.PermissionHelper;
import com.quatetia.sdk.tracking.TrackingManager;
import com.quatetia.sdk.ui.dialog.DialogManager;
import com.quatetia.standin.StandInServer;
import com.unity3d.host.Device;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test as a fresh start of the program against one stand-in server per JVM. The
 * SDK's singletons outlive a Robolectric test, as they outlive nothing on a device, so after each
 * test they are put back as a new process would find them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static StandInServer server;
    private static JSONObject config;
    private static String defaultConfig;
    /** server.received() entries before this index belong to earlier tests. */
    private static int mark;

    /** Runs before Robolectric creates the application, so its first ipc reaches the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (Boolean.getBoolean("sdk.log")) {
            ShadowLog.stream = System.out;
        }
        if (server == null) {
            config = StandInServer.readConfig("stubs/host/standin-config.json");
            defaultConfig = config.toString();
            server = new StandInServer(config);
            server.start(0);
            System.setProperty("quatetia.api.url", server.baseUrl());
        }
    }

    /** The config the server hands out; a change applies to the next ipc and is undone after the test. */
    protected static JSONObject config() {
        return config;
    }

    /** Sets config keys (key, value, key, value...) and fetches the config again, as a new start would. */
    protected static void reconfigure(Object... keyValues) throws Exception {
        for (int i = 0; i < keyValues.length; i += 2) {
            config().put((String) keyValues[i], keyValues[i + 1]);
        }
        int before = sent("ipc").size();
        AnalyticsManager.getInstance().requestIpc();
        waitFor(() -> sent("ipc").size() > before);
        Device.settle();
    }

    /** The game's activity started with the storage permission granted, as after the first run. */
    protected static SolraLorUnityActivity startGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SolraLorUnityActivity game = Device.launch(SolraLorUnityActivity.class, null);
        Device.settle();
        return game;
    }

    /** The API requests of this test with that event. */
    protected static List<JSONObject> sent(String event) {
        List<JSONObject> all = server.received();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all.subList(Math.min(mark, all.size()), all.size())) {
            if (event.equals(o.optString("event"))) {
                out.add(o);
            }
        }
        return out;
    }

    /** The custom events (tracking-customer-event) of this test with that name. */
    protected static List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : sent("tracking-customer-event")) {
            if (name.equals(o.optString("trackingCustomerEvent"))) {
                out.add(o);
            }
        }
        return out;
    }

    /** The messages sent to Unity for that callback, oldest first. */
    protected static List<String> unity(String callback) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages()) {
            if (m[1].equals(callback)) {
                out.add(m[2]);
            }
        }
        return out;
    }

    /** Lets time pass on the device until the condition holds, failing after 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Device.pass(50);
        }
        fail("condition not met in time");
    }

    @After
    public void newProcess() throws Exception {
        Device.settle();
        MessagePoller.getInstance().stopPolling();
        Activity activity = ActivityHolder.getActivity();
        for (Object singleton : new Object[]{QuatetiaSDK.getInstance(), AnalyticsManager.getInstance(),
                PaymentManager.getInstance(), GooglePaymentManager.getInstance(), DialogManager.getInstance(),
                MessagePoller.getInstance(), FacebookLoginHelper.getInstance(), GoogleLoginManager.getInstance(),
                TrackingManager.getInstance(), ImagePickManager.getInstance()}) {
            renew(singleton);
        }
        if (activity != null) {
            renew(GameMenu.getInstance());
        }
        for (Class<?> c : new Class<?>[]{ActivityHolder.class, ApiClient.class, PermissionHelper.class,
                NetworkAnalyzer.class, DownloadStatReporter.class, DeviceInfo.class, ClipboardTools.class,
                WalletChecker.class, FacebookSdk.class, AccessToken.class}) {
            clearStatics(c);
        }
        IabHelper.resetStore();
        UnityPlayer.clearSentMessages();
        for (Iterator<String> keys = new JSONObject(config.toString()).keys(); keys.hasNext(); ) {
            config.remove(keys.next());
        }
        JSONObject defaults = new JSONObject(defaultConfig);
        for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, defaults.get(key));
        }
        mark = server.received().size();
    }

    /** Gives the singleton the instance fields of a newly made one, inner objects pointed back at it. */
    protected static void renew(Object singleton) throws Exception {
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field f : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Object value = f.get(fresh);
                f.set(singleton, value);
                for (Field outer : value == null ? new Field[0] : value.getClass().getDeclaredFields()) {
                    if (outer.isSynthetic() && outer.getType() == singleton.getClass()) {
                        outer.setAccessible(true);
                        outer.set(value, singleton);
                    }
                }
            }
        }
    }

    /** Empties the static state of a class: fields to null or zero, lists cleared. */
    private static void clearStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            if (Modifier.isFinal(f.getModifiers())) {
                if (f.get(null) instanceof List) {
                    ((List<?>) f.get(null)).clear();
                }
            } else if (f.getType() == boolean.class) {
                f.set(null, false);
            } else if (!f.getType().isPrimitive()) {
                f.set(null, null);
            }
        }
    }
}
