/*
 * Robolectric tests for what the SDK shows around a game after start or login: the float button
 * (drag, edge snap, auto-hide, delete bin, shake, logout), message bubbles from the online poll,
 * the notice, the VIP web page and its JavaScript bridge, plain web pages, and permission
 * requests. Pixel checks run on an xxhdpi screen set by startOnScreen, and defaultScreen restores
 * mdpi after every test. Each test's flow uses the base class helpers (startGame, sent, unity,
 * config, reconfigure) and Device to tap, settle and let time pass. Results are read from view
 * positions, visibility, PrefStore values, loaded WebView urls and started intents.
 */
package com.quatetia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.billing.AnalyticsManager;
import com.quatetia.sdk.billing.GameMenu;
import com.quatetia.sdk.core.DebugConfig;
import com.quatetia.sdk.permission.PermissionCallback;
import com.quatetia.sdk.ui.MainActivity;
import com.quatetia.sdk.ui.dialog.WebDialog;
import com.quatetia.sdk.ui.dialog.WebPageDialog;
import com.quatetia.sdk.ui.floating.FloatButton;
import com.quatetia.sdk.utils.PrefStore;
import com.quatetia.sdk.utils.ResourceUtil;
import com.unity3d.host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuAndPagesTest extends SdkTestBase {
    /** xxhdpi: 960 x 1410 px; the button is 144 px, the bin 600 x 210 px at (180, 1200). */
    private static final int W = 960, H = 1410, B = 144;

    /**
     * Logs in as a guest and returns the same activity, so it can wrap startGame or startOnScreen.
     */
    private static SolraLorUnityActivity logIn(SolraLorUnityActivity game) throws Exception {
        game.login(new JSONObject().put("loginUrl", server.loginUrl()).put("platform", "Android").toString());
        Device.settle();
        Device.tap("btnQuickLogin");
        waitFor(() -> !unity("LoginSus").isEmpty());
        Device.settle();
        return game;
    }

    /**
     * The game started on this test's screen, with GameMenu built again on it: the base class
     * renews it from the last test's activity, whose screen may differ.
     */
    private static SolraLorUnityActivity startOnScreen(String qualifiers) throws Exception {
        // The qualifiers must be set before startGame, so the activity's views are laid out on
        // that screen.
        RuntimeEnvironment.setQualifiers(qualifiers);
        SolraLorUnityActivity game = startGame();
        renew(GameMenu.getInstance());
        return game;
    }

    /** Back to the default screen before the base class renews GameMenu from this test's activity. */
    @After
    public void defaultScreen() {
        RuntimeEnvironment.setQualifiers("mdpi");
    }

    /**
     * Depth-first, returning the first match; the loop condition checks instanceof on every pass,
     * so a plain view returns null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static WebView web(Dialog d) {
        return find(d.getWindow().getDecorView(), WebView.class);
    }

    private static String vipUrl() {
        // The VIP page url is the server base url with "/api" replaced by "/vip".
        return server.baseUrl().replace("/api", "/vip");
    }

    /** The VIP page once it has loaded the page the server named. */
    private static WebPageDialog vipPage() {
        // Waits for both the dialog and a loaded url, because the WebView loads only after the
        // dialog shows.
        waitFor(() -> Device.topDialog() instanceof WebPageDialog && shadowOf(web(Device.topDialog())).getLastLoadedUrl() != null);
        return (WebPageDialog) Device.topDialog();
    }

    private static View view(View root, String id) {
        // Looks the id up by name through ResourceUtil, so the same name works on any root view.
        return root.findViewById(ResourceUtil.getViewId(id));
    }

    /** The finger on the button: down at its centre, moves putting its top-left at x,y, up. */
    private static void touch(FloatButton b, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // The B / 2 offset turns the top-left into the finger's position: moving to 300,500 sends
        // the finger to 372,572.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + B / 2f, y + B / 2f, 0));
        // 40 ms pass between events, so each event is handled before the next one.
        Device.pass(40);
    }

    private static void drag(FloatButton b, int x, int y) {
        // Starts the finger on the button's current spot, so a drag has no jump at ACTION_DOWN.
        touch(b, MotionEvent.ACTION_DOWN, b.getLeft(), b.getTop());
        touch(b, MotionEvent.ACTION_MOVE, x, y);
        touch(b, MotionEvent.ACTION_UP, x, y);
    }

    private static void assertAt(View v, int x, int y) {
        // Compared as "x,y" strings, so a failure shows both coordinates at once.
        assertEquals(x + "," + y, v.getLeft() + "," + v.getTop());
    }

    private static void shake(SensorManager sensors, Sensor accelerometer) {
        // One accelerometer event counts as a shake; the 1 s pass lets the button react before the
        // next assert.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{18f, 2f, 9.8f}).build());
        Device.pass(1000);
    }

    @Test
    public void floatButtonAfterLoginDragsSettlesOpensVipShakesAndGoesAtLogout() throws Exception {
        // An empty message list keeps bubbles out of the menu during the drags.
        config().put("messages", new JSONArray());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SolraLorUnityActivity game = logIn(startOnScreen("xxhdpi"));
        FloatButton b = find(game.getWindow().getDecorView(), FloatButton.class);
        // After login the button sits at 0,200.
        assertAt(b, 0, 200);
        Device.pass(FloatButton.AUTO_HIDE_DELAY);
        // After AUTO_HIDE_DELAY it is pushed half out: translationX is -B/2 = -72 px.
        assertEquals(-B / 2f, b.getTranslationX(), 0f);

        drag(b, 300, 500);
        // Touching brings it back to translationX 0; let go at 300,500, it snaps to the left edge.
        assertEquals(0f, b.getTranslationX(), 0f);
        assertAt(b, 0, 500);
        drag(b, 500, 700);
        // Let go at 500,700, it snaps to the right edge, W - B = 816.
        assertAt(b, W - B, 700);
        Device.settle();
        assertAt(b, W - B, 700);
        // The spot after the snap is what is saved in FloatMenuOriginX and FloatMenuOriginY.
        assertEquals(W - B, PrefStore.getInt("FloatMenuOriginX", -1));
        assertEquals(700, PrefStore.getInt("FloatMenuOriginY", -1));

        // Down and up with no move is a tap: it opens the VIP page.
        touch(b, MotionEvent.ACTION_DOWN, b.getLeft(), b.getTop());
        touch(b, MotionEvent.ACTION_UP, b.getLeft(), b.getTop());
        assertEquals(vipUrl(), shadowOf(web(vipPage())).getLastLoadedUrl());

        // The first shake hides the button and the second shows it again.
        shake(sensors, accelerometer);
        assertEquals(View.GONE, b.getVisibility());
        shake(sensors, accelerometer);
        assertEquals(View.VISIBLE, b.getVisibility());

        game.logout("{}");
        Device.settle();
        // Logout takes the button out of its parent.
        assertNull(b.getParent());
    }

    @Test
    public void deleteIconAndClampRules() throws Exception {
        config().put("messages", new JSONArray());
        // Saved on a bigger screen: clamped into this one.
        PrefStore.saveFloatMenuPosition(RuntimeEnvironment.getApplication(), 5000, 5000);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SolraLorUnityActivity game = logIn(startOnScreen("xxhdpi"));
        FloatButton b = find(game.getWindow().getDecorView(), FloatButton.class);
        Device.settle();
        assertAt(b, W - B, H - B);
        // The bin's parent is the delete icon that shows and hides.
        View bin = view((View) b.getParent(), "ic_bin");
        View deleteIcon = (View) bin.getParent();
        assertEquals(View.GONE, deleteIcon.getVisibility());

        // While dragging the bin shows; it is selected only while the button's top-left lies on it.
        touch(b, MotionEvent.ACTION_DOWN, b.getLeft(), b.getTop());
        // The finger asks for y 1300 but the button is clamped to H - B = 1266; its x, 150, is
        // left of the bin's 180..780, so the bin is not selected.
        touch(b, MotionEvent.ACTION_MOVE, 150, 1300);
        assertEquals(View.VISIBLE, deleteIcon.getVisibility());
        assertAt(deleteIcon, 180, 1200);
        assertAt(b, 150, H - B);
        assertFalse(bin.isSelected());
        // At 400,1150 the top-left is above the bin's top, 1200, so the bin is not selected.
        touch(b, MotionEvent.ACTION_MOVE, 400, 1150);
        assertFalse(bin.isSelected());
        // At 400,1300 the button is clamped to 400,1266, which lies inside 180..780 by 1200..1410:
        // the bin is selected.
        touch(b, MotionEvent.ACTION_MOVE, 400, 1300);
        assertTrue(bin.isSelected());
        // Clamped to 816,1266, right of 780: the bin is no longer selected.
        touch(b, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertAt(b, W - B, H - B);
        assertFalse(bin.isSelected());
        // Negative spots clamp to 0,0.
        touch(b, MotionEvent.ACTION_MOVE, -50, -50);
        assertAt(b, 0, 0);
        assertFalse(bin.isSelected());
        touch(b, MotionEvent.ACTION_UP, -50, -50);
        assertEquals(View.GONE, deleteIcon.getVisibility());
        assertEquals(View.VISIBLE, b.getVisibility());
        // Letting go off the bin saves the new Y, 0.
        assertEquals(0, PrefStore.getInt("FloatMenuOriginY", -1));

        // Let go over the bin: the button hides, where it was stays saved; a shake shows it again.
        drag(b, 400, 1300);
        assertEquals(View.GONE, b.getVisibility());
        assertEquals(View.GONE, deleteIcon.getVisibility());
        assertFalse(bin.isSelected());
        // Letting go on the bin hides the button without saving: Y stays 0.
        assertEquals(0, PrefStore.getInt("FloatMenuOriginY", -1));
        shake(sensors, accelerometer);
        assertEquals(View.VISIBLE, b.getVisibility());
    }

    @Test
    public void messagesArePolledAtTheServersIntervalAndShownOnceBesideTheButton() throws Exception {
        // With the server's interval set to 1, polls come often enough to count within the test.
        config().put("interval", 1);
        SolraLorUnityActivity game = startGame();
        Device.pass(1000);
        // No poll goes out before login.
        assertTrue(sent("online").isEmpty());
        logIn(game);
        int polls = sent("online").size();
        // At least two more polls show the polling repeats.
        waitFor(() -> sent("online").size() >= polls + 2);
        FloatButton b = find(game.getWindow().getDecorView(), FloatButton.class);
        ViewGroup menu = (ViewGroup) b.getParent();
        waitFor(() -> !bubbles(menu).isEmpty());
        View bubble = bubbles(menu).get(0);
        assertEquals("Welcome to the stand-in server", ((TextView) view(bubble, "msg")).getText().toString());
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) bubble.getLayoutParams();
        // The bubble's top-left is the button's top-right.
        assertEquals(b.getRight() + "," + b.getTop(), at.x + "," + at.y);
        // It closes after 3 s; the polls meanwhile bring the same id and show nothing more.
        waitFor(() -> bubble.getVisibility() == View.GONE);
        Device.pass(2000);
        // Later polls bring the same message id, and no second bubble is added.
        assertEquals(1, bubbles(menu).size());
    }

    @Test
    public void logoutWhileTheBubbleShowsHidesItWithoutACrash() throws Exception {
        SolraLorUnityActivity game = logIn(startGame());
        ViewGroup menu = (ViewGroup) find(game.getWindow().getDecorView(), FloatButton.class).getParent();
        waitFor(() -> !bubbles(menu).isEmpty());
        game.logout("{}");
        // 4 s passes the bubble's 3 s close, which runs after logout.
        Device.pass(4000);
        assertEquals(View.GONE, bubbles(menu).get(0).getVisibility());
    }

    /** The message bubbles added to the menu so far. */
    private static List<View> bubbles(ViewGroup menu) {
        // Any child holding a "msg" view counts as a bubble, shown or hidden.
        List<View> out = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (view(menu.getChildAt(i), "msg") != null) {
                out.add(menu.getChildAt(i));
            }
        }
        return out;
    }

    @Test
    public void noticeShowsAfterLoginClosableOnlyWhenAllowed() throws Exception {
        logIn(startGame());
        Dialog notice = Device.topDialog();
        assertTrue(notice instanceof WebDialog);
        // The notice shows the HTML content sent by the server.
        assertTrue(shadowOf(web(notice)).getLastLoadData().data.contains("This notice comes from the stand-in server"));
        Device.tap("btnClose");
        assertFalse(notice.isShowing());

        // With isShowClose "0" the notice hides its close button, and back does not dismiss it.
        reconfigure("notice", new JSONObject().put("isShowClose", "0").put("content", "<p>Maintenance</p>").toString());
        QuatetiaSDK.getInstance().showNoticeDialog();
        Device.settle();
        Dialog fixed = Device.topDialog();
        assertTrue(fixed instanceof WebDialog);
        assertEquals("<p>Maintenance</p>", shadowOf(web(fixed)).getLastLoadData().data);
        assertEquals(View.GONE, view(fixed.getWindow().getDecorView(), "btnClose").getVisibility());
        Device.back();
        assertTrue(fixed.isShowing());
    }

    @Test
    public void vipClubPageAndItsBridge() throws Exception {
        // Logging on, so the upload failure message at the end can be found in the log.
        DebugConfig.setLogEnabled(true);
        startGame();
        QuatetiaSDK.getInstance().vipClub();
        WebPageDialog vip = vipPage();
        WebView web = web(vip);
        assertEquals(1, sent("vip-club").size());
        assertEquals(vipUrl(), shadowOf(web).getLastLoadedUrl());

        // An invalid url starts nothing: after both calls only one intent was started.
        vip.openBrowser("not a url");
        vip.openBrowser("https://example.com/club?id=1");
        Device.settle();
        Intent browser = Device.started().get(Device.started().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/club?id=1", browser.getDataString());
        assertEquals(1, Device.started().size());

        // Links: the page's own host loads here, another site opens in the browser.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both links return true; a same-host link is loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, vipUrl() + "?tab=2"));
        assertEquals(vipUrl() + "?tab=2", shadowOf(web).getLastLoadedUrl());
        // Another host opens the browser and leaves the WebView's url unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/other"));
        Device.settle();
        assertEquals(vipUrl() + "?tab=2", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://example.com/other", Device.started().get(1).getDataString());

        // The page asks for an image: the picker answers with one, it is uploaded, the page told.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A 300 x 500 PNG in the cache dir is used as the picked image.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        vip.uploadImages(2);
        Device.settle();
        Activity host = Device.topActivity();
        assertTrue(host instanceof MainActivity);
        Intent picker = Device.started().get(Device.started().size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result is fed to MainActivity, which uploads the file and then finishes.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(host.isFinishing());
        String told = shadowOf(web).getLastLoadedUrl();
        // Removes the escaped slashes and the setUploadPath call around the url to get the stored
        // file's url.
        String stored = told.replace("\\/", "/").replaceAll("^javascript:setUploadPath\\(\"(.*)\"\\)$", "$1");
        assertTrue(told, stored.startsWith(server.baseUrl().replace("/api", "/uploads/")));
        try (InputStream in = new URL(stored).openStream()) {
            // The first two bytes must be 0xFFD8, the JPEG start marker, so the PNG was
            // re-encoded.
            assertEquals("stored as JPEG", 0xFFD8, in.read() << 8 | in.read());
        }

        // Without an upload url (no ipc reply yet) the upload fails and the page is told nothing.
        Field uploadUrl = AnalyticsManager.class.getDeclaredField("uploadUrl");
        uploadUrl.setAccessible(true);
        uploadUrl.set(AnalyticsManager.getInstance(), null);
        vip.uploadImages(3);
        Device.settle();
        Activity second = Device.topActivity();
        Intent picker2 = Device.started().get(Device.started().size() - 1);
        shadowOf(second).receiveResult(picker2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Device.pass(1500);
        // The page still holds the last url, so nothing new was called.
        assertEquals(told, shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("upload failure upload url is empty")));

        vip.closeVipWindow();
        Device.settle();
        assertFalse(vip.isShowing());
    }

    @Test
    public void webPagesForLinkPolicyUserProtectAndHtml() throws Exception {
        Activity game = startGame();
        String link = vipUrl();
        // Each row: the page kind and the url it must load; "link" and "typed link" take the url
        // through the constructor, the others a PageType value.
        String[][] pages = {
                {"link", link},
                {"typed link", link},
                {"Policy", "file:///android_asset/privacy_policy_kr.htm?name=Quatetia"},
                {"userProtect", "file:///android_asset/userProtect.html?name=Quatetia"}};
        for (String[] page : pages) {
            WebPageDialog d = page[0].equals("link") ? new WebPageDialog(game, link)
                    : page[0].equals("typed link") ? new WebPageDialog(game, WebPageDialog.PageType.Other, link)
                    : new WebPageDialog(game, WebPageDialog.PageType.valueOf(page[0]));
            d.show();
            Device.settle();
            assertSame(d, Device.topDialog());
            assertEquals(page[0], page[1], shadowOf(web(d)).getLastLoadedUrl());
            if (page[1].startsWith("file:")) {
                String asset = Uri.parse(page[1]).getLastPathSegment();
                // Reading one byte proves the asset file exists in the app.
                assertTrue(asset, RuntimeEnvironment.getApplication().getAssets().open(asset).read() >= 0);
            }
            Device.tap("btnClose");
            Device.settle();
            assertFalse(page[0], d.isShowing());
        }

        WebDialog html = new WebDialog(game, "<h1>Hello</h1>");
        html.show();
        Device.settle();
        assertEquals("<h1>Hello</h1>", shadowOf(web(html)).getLastLoadData().data);
        // A WebDialog built from HTML shows no close button.
        assertEquals(View.GONE, view(html.getWindow().getDecorView(), "btnClose").getVisibility());
    }

    /**
     * Static, so it outlives a test; tests clear it before use.
     */
    private static final List<String> answers = new ArrayList<>();

    private static PermissionCallback callback(final String name) {
        return new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                answers.add(name + " granted");
            }

            @Override
            public void onPermissionDenied() {
                answers.add(name + " denied");
            }
        };
    }

    /** Asks through MainActivity; the system dialog pauses it until the player answers. */
    private static Activity askAndAnswer(String permission, boolean grant) {
        // The empty reason means no explanation dialog is asked for.
        QuatetiaSDK.getInstance().requestPermission(permission, "", callback(permission));
        Device.settle();
        Activity host = Device.topActivity();
        assertTrue(host instanceof MainActivity);
        // Pausing and resuming around the answer plays the system permission dialog in front of
        // MainActivity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host);
        Device.answer(grant, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        Device.settle();
        return host;
    }

    @Test
    public void permissionRequestsReachTheCallback() throws Exception {
        answers.clear();
        startGame();
        // Camera is granted at once, with no MainActivity started.
        QuatetiaSDK.getInstance().requestPermission("android.permission.CAMERA", "", callback("camera"));
        Device.settle();
        assertEquals(Arrays.asList("camera granted"), answers);
        assertFalse(Device.topActivity() instanceof MainActivity);

        Activity host = askAndAnswer(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(host.isFinishing());
        askAndAnswer(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        // Two separate denials each reach the callback as denied.
        askAndAnswer(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        assertEquals(Arrays.asList("camera granted", Manifest.permission.RECORD_AUDIO + " granted",
                Manifest.permission.READ_EXTERNAL_STORAGE + " denied", Manifest.permission.READ_EXTERNAL_STORAGE + " denied"), answers);

        // Refused for good: the reason, and a way to the app's settings; back from there, granted.
        answers.clear();
        // After the earlier denials the reason shows in an AlertDialog instead of the system
        // dialog.
        QuatetiaSDK.getInstance().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "To attach photos", callback("read"));
        Device.settle();
        host = Device.topActivity();
        AlertDialog reason = (AlertDialog) Device.topDialog();
        assertEquals("To attach photos", shadowOf(reason).getMessage().toString());
        Device.tap("ok");
        Device.settle();
        Intent settings = Device.started().get(Device.started().size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:" + host.getPackageName(), settings.getDataString());
        assertTrue(answers.isEmpty());
        // Coming back from settings with the permission granted reaches the callback once, and
        // MainActivity finishes.
        Device.answer(true, null);
        Device.settle();
        assertEquals(Arrays.asList("read granted"), answers);
        assertTrue(host.isFinishing());
    }
}
