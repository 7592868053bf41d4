/* Stand-in for the Unity engine that hosts the game's activity (not available here): starts the
   stand-in server, launches SolraLorUnityActivity and reads commands from standard input until EOF:
     <method> [<string argument>]   call that public method of the activity, as Unity does
     tap <id> | type <id> <text> | back | answer ok [key=value ...] | answer cancel | wait <ms>
     views (lists the top window's shown views that have an id)
   (see Device); prints "window: ..." when the top window changes. Run by UnityHost; not a test (its name matches no surefire pattern). */
package com.unity3d.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            System.out.println("window: " + (top == null ? "none" : top.getClass().getName()));
        }
        return top;
    }

    /** Prints "id (Class) text" for each shown view of the top window that has an id of the app or android. */
    private static void views(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            try {
                String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
                System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " ("
                        + view.getClass().getSimpleName() + ")" + text);
            } catch (Resources.NotFoundException ignored) {
            }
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
            case "back":
                Device.back();
                break;
            case "answer": {
                String[] words = rest == null ? new String[]{"ok"} : rest.split("\\s+");
                Map<String, String> extras = new LinkedHashMap<>();
                for (int i = 1; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    extras.put(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
                }
                System.out.println("answered: " + Device.answer(!"cancel".equals(words[0]), extras));
                break;
            }
            case "wait":
                Device.pass(Long.parseLong(rest));
                break;
            case "views": {
                Object w = Device.topWindow();
                System.out.println("window: " + (w == null ? "none" : w.getClass().getName()));
                if (w != null) {
                    views(w instanceof Dialog ? ((Dialog) w).getWindow().getDecorView() : ((Activity) w).getWindow().getDecorView());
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
