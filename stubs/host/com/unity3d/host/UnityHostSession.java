/* Stand-in for the Unity engine that hosts the game's activity (not available here): starts the
   stand-in server, launches SolraLorUnityActivity on a phone screen (xxhdpi, with an accelerometer)
   and reads commands from standard input until EOF:
     <method> [<string argument>]   call that public method of the activity, as Unity does
     sdk <method> [<word> ...]      call that public method of QuatetiaSDK.getInstance(), as a script may
     js <method> [<word> ...]       call that method of the shown WebView's JavaScript interface, as its page may
     link <url>                     follow a link on the shown WebView's page
     tap <view> | type <view> <text> | drag <view> <dx> <dy> | shake | back | wait <ms>
     answer ok [key=value ...] | answer cancel
     broadcast <action> [key=value ...]   send a broadcast to the app's receivers
     views (lists the top window's shown views with an id, with text, or of the SDK, and what a WebView loaded)
   (see Device); a view is an id name or a simple class name; "quoted text" is one word; prints
   "window: ..." when the top window changes (an outside screen's action). Run by UnityHost; not a
   test (its name matches no surefire pattern). */
package com.unity3d.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.QuatetiaSDK;
import com.quatetia.sdk.permission.PermissionCallback;
import com.quatetia.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHostSession {
    private static StandInServer server;

    /** Robolectric runs this before it creates the application, so the SDK's first ipc reaches the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        ShadowLog.stream = System.out;
        server = new StandInServer(StandInServer.readConfig(System.getProperty("standin.config", "stubs/host/standin-config.json")));
        server.start(Integer.getInteger("standin.port", 8700));
        System.setProperty("quatetia.api.url", server.baseUrl());
        System.out.println("stand-in server: " + server.baseUrl());
        System.out.println("login url: " + server.loginUrl());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void session() throws Exception {
        RuntimeEnvironment.setQualifiers("xxhdpi");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Device.launch(SolraLorUnityActivity.class, null);
        Device.settle();
        Object window = showWindow(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
                Device.settle();
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                System.out.println("error: " + cause);
                cause.printStackTrace();
            }
            window = showWindow(window);
        }
    }

    private static Object showWindow(Object last) {
        Object top = Device.topWindow();
        if (top != last) {
            System.out.println("window: " + name(top));
        }
        return top;
    }

    /** An outside screen's action, else the window's class. */
    private static String name(Object window) {
        return window == null ? "none" : window instanceof Intent ? ((Intent) window).getAction() : window.getClass().getName();
    }

    /** What the WebView was last given: its URL, else the start of its HTML. */
    private static String loaded(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        String shown = shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl()
                : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data
                : shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : null;
        return shown == null || shown.length() <= 300 ? shown : shown.substring(0, 300) + "...";
    }

    /**
     * Prints "id (Class) text" for each shown view of the top window that has an id of the app or
     * android, and "(Class) text" for one without that shows text or is the SDK's own; a WebView's
     * text is what it loaded.
     */
    private static void views(View view) {
        if (!view.isShown()) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view instanceof WebView ? loaded((WebView) view) : null;
        String id = null;
        try {
            id = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId()) + " ";
        } catch (Resources.NotFoundException ignored) {
        }
        if (id != null || (text != null && text.length() > 0) || view.getClass().getName().startsWith("com.quatetia.")) {
            System.out.println("  " + (id == null ? "" : id) + "(" + view.getClass().getSimpleName() + ")"
                    + (text == null ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void command(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? null : line.substring(space + 1).trim();
        switch (name) {
            case "tap":
                Device.tap(rest);
                break;
            case "type": {
                int sp = rest.indexOf(' ');
                Device.type(sp < 0 ? rest : rest.substring(0, sp), sp < 0 ? "" : rest.substring(sp + 1));
                break;
            }
            case "drag": {
                String[] words = rest.split("\\s+");
                Device.drag(words[0], Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                break;
            }
            case "shake":
                Device.shake();
                break;
            case "back":
                Device.back();
                break;
            case "sdk":
                invoke(QuatetiaSDK.getInstance(), rest, m -> true);
                break;
            case "js": {
                Object bridge = shadowOf(webView()).getJavascriptInterface("java");
                if (bridge == null) {
                    throw new IllegalStateException("the shown WebView has no JavaScript interface");
                }
                invoke(bridge, rest, m -> m.isAnnotationPresent(JavascriptInterface.class));
                break;
            }
            case "link": {
                WebView web = webView();
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(web, rest)) {
                    web.loadUrl(rest);
                }
                break;
            }
            case "answer": {
                String[] words = rest == null ? new String[]{"ok"} : rest.split("\\s+");
                System.out.println("answered: " + Device.answer(!"cancel".equals(words[0]), pairs(words)));
                break;
            }
            case "broadcast": {
                String[] words = rest.split("\\s+");
                Intent intent = new Intent(words[0]).setPackage(RuntimeEnvironment.getApplication().getPackageName());
                for (Map.Entry<String, String> e : pairs(words).entrySet()) {
                    intent.putExtra(e.getKey(), e.getValue());
                }
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
                break;
            }
            case "wait":
                Device.pass(Long.parseLong(rest));
                break;
            case "views": {
                Object w = Device.topWindow();
                System.out.println("window: " + name(w));
                if (Device.root(w) != null) {
                    views(Device.root(w));
                }
                break;
            }
            default:
                call(name, rest);
        }
    }

    /** Calls the activity's public method with the argument (or "" when it takes one and none is given). */
    private static void call(String name, String arg) throws Exception {
        Activity unity = unity();
        Method zero = null;
        Method one = null;
        for (Method m : unity.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 0) {
                zero = m;
            } else if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                one = m;
            }
        }
        Method m = (arg != null && one != null) || zero == null ? one : zero;
        if (m == null) {
            throw new NoSuchMethodException(name + " (no public method with 0 or 1 String argument)");
        }
        Object result = m.getParameterCount() == 0 ? m.invoke(unity) : m.invoke(unity, arg == null ? "" : arg);
        System.out.println("-> " + (m.getReturnType() == void.class ? "(void)" : result));
    }

    /** key=value words after the first, in order ("key" alone is key=""). */
    private static Map<String, String> pairs(String[] words) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            out.put(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
        }
        return out;
    }


    /** The shown WebView of the top window. */
    private static WebView webView() {
        View root = Device.root(Device.topWindow());
        WebView web = root == null ? null : webView(root);
        if (web == null) {
            throw new IllegalStateException("no shown WebView");
        }
        return web;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Calls the target's public method named by the first word with the other words, each converted
     * to its parameter's type (String, int, long, float, boolean; missing ones "", 0, false); a
     * PermissionCallback parameter takes no word and prints what it is told.
     */
    private static void invoke(Object target, String line, Predicate<Method> callable) throws Exception {
        List<String> words = new ArrayList<>();
        for (Matcher m = WORD.matcher(line == null ? "" : line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String name = words.isEmpty() ? "" : words.remove(0);
        Method method = null;
        for (Method m : target.getClass().getMethods()) {
            int taking = 0;
            for (Class<?> type : m.getParameterTypes()) {
                taking += type == PermissionCallback.class ? 0 : 1;
            }
            if (m.getName().equals(name) && callable.test(m) && taking >= words.size()
                    && (method == null || taking == words.size())) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(name + " (no such public method taking " + words.size() + " words)");
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0, w = 0; i < types.length; i++) {
            String word = types[i] == PermissionCallback.class ? null : w < words.size() ? words.get(w++) : "";
            args[i] = word == null ? printingCallback()
                    : types[i] == String.class ? word
                    : types[i] == int.class ? (Object) (word.isEmpty() ? 0 : Integer.parseInt(word))
                    : types[i] == long.class ? (Object) (word.isEmpty() ? 0L : Long.parseLong(word))
                    : types[i] == float.class ? (Object) (word.isEmpty() ? 0f : Float.parseFloat(word))
                    : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word)
                    : fail("no word converts to " + types[i].getName());
        }
        Object result = method.invoke(target, args);
        System.out.println("-> " + (method.getReturnType() == void.class ? "(void)" : result));
    }

    private static Object fail(String message) {
        throw new IllegalArgumentException(message);
    }

    private static PermissionCallback printingCallback() {
        return new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                System.out.println("permission: granted");
            }

            @Override
            public void onPermissionDenied() {
                System.out.println("permission: denied");
            }
        };
    }

    /** The newest live game activity. */
    private static Activity unity() {
        List<Activity> list = Device.activities();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof SolraLorUnityActivity) {
                return list.get(i);
            }
        }
        throw new IllegalStateException("the game activity is gone");
    }
}
