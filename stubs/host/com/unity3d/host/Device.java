/* Stand-in for the phone and its user (no device here): under Robolectric, launches the activities
   the app starts, lets time pass on the main looper, finds the top window and taps, types, presses
   back and answers outside screens (store, sign-in, permission dialog...) started for a result.
   Used by the Unity host program and by tests; everything runs on the Robolectric main thread. */
package com.unity3d.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The top window is the newest showing dialog that belongs to the top activity (or to no
 * activity), else the top activity: the newest live activity launched through this class.
 * Failures throw IllegalStateException.
 */
public final class Device {
    private static final long STEP_MS = 20;
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The application the state below belongs to; a new one (next test) clears it. */
    private static Application app;
    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private static final Set<Activity> paused = new HashSet<>();
    private static final List<Pending> pending = new ArrayList<>();
    private static final List<Intent> started = new ArrayList<>();

    /** An outside screen started for a result, waiting for answer(). */
    private static final class Pending {
        final Activity from;
        final Intent intent;

        Pending(Activity from, Intent intent) {
            this.from = from;
            this.intent = intent;
        }
    }

    private Device() {
    }

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            live.clear();
            paused.clear();
            pending.clear();
            started.clear();
        }
        return app;
    }

    /** Creates, starts and resumes the activity (pausing the one below), then takes what it started. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        app();
        Activity below = topActivity();
        if (below != null && paused.add(below)) {
            controller(below).pause();
        }
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        live.add(c);
        c.setup();
        takeStarted(c.get());
        return c.get();
    }

    /** Live activities, oldest first. */
    public static List<Activity> activities() {
        app();
        List<Activity> out = new ArrayList<>();
        for (ActivityController<? extends Activity> c : live) {
            if (!c.get().isDestroyed()) {
                out.add(c.get());
            }
        }
        return out;
    }

    public static Activity topActivity() {
        List<Activity> list = activities();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).isFinishing()) {
                return list.get(i);
            }
        }
        return null;
    }

    public static Dialog topDialog() {
        Activity top = topActivity();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top)) {
                return d;
            }
        }
        return null;
    }

    /** The top dialog, else the top activity, else null. */
    public static Object topWindow() {
        Dialog d = topDialog();
        return d != null ? d : topActivity();
    }

    /** Every intent started so far (in this application), oldest first. */
    public static List<Intent> started() {
        app();
        return new ArrayList<>(started);
    }

    /**
     * Takes the activities started since the last call: prints "started: ..." for each, launches
     * those of this app and keeps outside ones started for a result for answer(), as started by
     * {@code from}.
     */
    public static List<Intent> takeStarted(Activity from) {
        List<IntentForResult> batch = new ArrayList<>();
        for (IntentForResult r; (r = shadowOf(app()).getNextStartedActivityForResult()) != null; ) {
            batch.add(0, r);
        }
        List<Intent> out = new ArrayList<>();
        for (IntentForResult r : batch) {
            started.add(r.intent);
            out.add(r.intent);
            System.out.println("started: " + describe(r.intent) + (r.requestCode >= 0 ? " for result " + r.requestCode : ""));
            Class<? extends Activity> cls = appActivity(r.intent);
            if (cls != null) {
                launch(cls, r.intent);
            } else if (r.requestCode >= 0 && from != null) {
                pending.add(new Pending(from, r.intent));
            }
        }
        return out;
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                sb.append(' ').append(key).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
            }
        }
        return sb.toString();
    }

    private static Class<? extends Activity> appActivity(Intent intent) {
        String pkg = app().getPackageName();
        String name = null;
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            name = pkg.equals(cn.getPackageName()) ? cn.getClassName() : null;
        } else {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) {
                name = ri.activityInfo.name;
            }
        }
        try {
            return name == null ? null : Class.forName(name, true, Device.class.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    private static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : live) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalStateException("not launched through Device: " + activity);
    }

    /** Destroys finished activities and resumes the one that comes back on top. */
    private static void reapFinished() {
        for (int i = live.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = live.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                live.remove(i);
                paused.remove(c.get());
                if (!c.get().isDestroyed()) {
                    c.close();
                }
            }
        }
        Activity top = topActivity();
        if (top != null && paused.remove(top)) {
            controller(top).resume();
        }
    }

    /** Lets {@code ms} of real time pass in 20 ms steps, moving the looper clock along with it. */
    public static void pass(long ms) {
        app();
        for (long t = 0; t < ms; t += STEP_MS) {
            takeStarted(topActivity());
            reapFinished();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        takeStarted(topActivity());
        reapFinished();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** About 300 ms, so that replies from the stand-in server arrive. */
    public static void settle() {
        pass(300);
    }

    /**
     * A shown view of the top window by id name (app package, then "android"); "ok" and "cancel"
     * also name an AlertDialog's button1 and button2.
     */
    public static View find(String name) {
        Object w = topWindow();
        if (w == null) {
            throw new IllegalStateException("no window");
        }
        View root = w instanceof Dialog ? ((Dialog) w).getWindow().getDecorView() : ((Activity) w).getWindow().getDecorView();
        int id = app().getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0 && w instanceof AlertDialog && (name.equals("ok") || name.equals("cancel"))) {
            name = name.equals("ok") ? "button1" : "button2";
        }
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        View v = id == 0 ? null : shownView(root, id);
        if (v == null) {
            throw new IllegalStateException("no shown view '" + name + "' in " + w);
        }
        return v;
    }

    /** The last shown view with the id in drawing order (hidden pages may reuse the same ids). */
    private static View shownView(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = shownView(((ViewGroup) view).getChildAt(i), id);
                found = v != null ? v : found;
            }
        }
        return found;
    }

    public static void tap(String name) {
        View v = find(name);
        if (!v.isEnabled()) {
            throw new IllegalStateException("view '" + name + "' is not enabled");
        }
        v.performClick();
    }

    public static void type(String name, String text) {
        View v = find(name);
        if (!(v instanceof TextView)) {
            throw new IllegalStateException("view '" + name + "' is not a text field");
        }
        v.requestFocus();
        ((TextView) v).setText(text);
    }

    public static void back() {
        Object w = topWindow();
        if (w instanceof Dialog) {
            ((Dialog) w).onBackPressed();
        } else if (w instanceof Activity) {
            ((Activity) w).onBackPressed();
        } else {
            throw new IllegalStateException("no window");
        }
    }

    /**
     * Answers the newest outside screen started for a result, with RESULT_OK (ok) or
     * RESULT_CANCELED and the extras. A permission request grants (ok) or denies its permissions.
     */
    public static Intent answer(boolean ok, Map<String, String> extras) {
        app();
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending p = pending.remove(i);
            if (p.from.isDestroyed()) {
                continue;
            }
            Intent data = new Intent();
            if (extras != null) {
                for (Map.Entry<String, String> e : extras.entrySet()) {
                    data.putExtra(e.getKey(), e.getValue());
                }
            }
            if (REQUEST_PERMISSIONS.equals(p.intent.getAction())) {
                String[] names = p.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                if (names == null) {
                    names = new String[0];
                }
                int[] results = new int[names.length];
                Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (ok) {
                    shadowOf(app).grantPermissions(names);
                } else {
                    shadowOf(app).denyPermissions(names);
                }
                data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names);
                data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            }
            shadowOf(p.from).receiveResult(p.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            return p.intent;
        }
        throw new IllegalStateException("no screen is waiting for an answer");
    }
}
