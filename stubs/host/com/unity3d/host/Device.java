/* Stand-in for the phone and its user (no device here): under Robolectric, launches the activities
   the app starts, covers the app with the outside screens it starts (settings page, browser...),
   runs the services it starts and the jobs it schedules, prints its toasts, alarms and
   notifications, lets time pass on the main looper, finds the top window and taps, types, drags,
   shakes, presses back and answers outside screens (store, sign-in, permission dialog, settings
   page...). A refused permission stays askable once and is refused for good the second time, as on
   Android 11+. Used by the Unity host program and by tests; everything runs on the Robolectric main
   thread (PhoneAudio plays the microphone and speaker). */
package com.unity3d.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The top window is the newest outside screen that covers the app (its Intent), else the newest
 * showing dialog that belongs to the top activity (or to no activity), else the top activity: the
 * newest live activity launched through this class.
 * Failures throw IllegalStateException.
 */
public final class Device {
    private static final long STEP_MS = 20;
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The application the state below belongs to; a new one (next test) clears it. */
    private static Application app;
    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private static final Set<Activity> paused = new HashSet<>();
    private static final Set<Activity> stopped = new HashSet<>();
    private static final List<Pending> pending = new ArrayList<>();
    /** Outside screens started without a result, newest last: they cover the app until back or answer(). */
    private static final List<Intent> covers = new ArrayList<>();
    /** Refusals of each permission not granted since: one leaves it askable, two are for good. */
    private static final Map<String, Integer> refusals = new HashMap<>();
    /** The notifications shown, by id, as last printed. */
    private static final Map<Integer, Notification> notifications = new HashMap<>();
    private static final List<Intent> started = new ArrayList<>();
    /** Each service created so far, by class: a started service lives on and takes the next starts. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Scheduled jobs already run and alarms already printed (the scheduler keeps them). */
    private static final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int toasts;
    private static int startId;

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
            stopped.clear();
            pending.clear();
            covers.clear();
            refusals.clear();
            notifications.clear();
            started.clear();
            services.clear();
            seen.clear();
            toasts = 0;
        }
        return app;
    }

    /**
     * Creates, starts and resumes the activity in front of any outside screen (pausing the one
     * below), then takes what it started.
     */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        app();
        covers.clear();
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

    /** The Intent of the outside screen that covers the app, else the top dialog, else the top activity, else null. */
    public static Object topWindow() {
        Dialog d = topDialog();
        return !covers.isEmpty() ? covers.get(covers.size() - 1) : d != null ? d : topActivity();
    }

    /** Every intent started so far (in this application), oldest first. */
    public static List<Intent> started() {
        app();
        return new ArrayList<>(started);
    }

    /**
     * Takes the activities started since the last call: prints "started: ..." for each, launches
     * those of this app, keeps outside ones started for a result for answer(), as started by
     * {@code from} (a permission request refused for good is denied at once), and lets the others
     * cover the app.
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
            Activity running = cls == null || (r.intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0 ? null : running(cls);
            if (running != null) {
                toFront(running, r.intent);
            } else if (cls != null) {
                launch(cls, r.intent);
            } else if (r.requestCode >= 0 && from != null) {
                if (refusedForGood(r.intent)) {
                    System.out.println("refused for good: denied at once");
                    answer(new Pending(from, r.intent), false, null);
                } else {
                    pending.add(new Pending(from, r.intent));
                }
            } else if (r.requestCode < 0) {
                cover(r.intent);
            }
        }
        return out;
    }

    /** The newest live activity of that class that is not finishing. */
    private static Activity running(Class<? extends Activity> cls) {
        List<Activity> list = activities();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getClass() == cls && !list.get(i).isFinishing()) {
                return list.get(i);
            }
        }
        return null;
    }

    private static boolean refusedForGood(Intent intent) {
        String[] names = REQUEST_PERMISSIONS.equals(intent.getAction()) ? intent.getStringArrayExtra(PERMISSION_NAMES) : null;
        for (int i = 0; names != null && i < names.length; i++) {
            if (refusals.getOrDefault(names[i], 0) < 2) {
                return false;
            }
        }
        return names != null && names.length > 0;
    }

    /** The outside screen covers the app: the top activity is paused and stopped until it returns. */
    private static void cover(Intent intent) {
        Activity top = topActivity();
        if (top == null) {
            return;
        }
        if (paused.add(top)) {
            controller(top).pause();
        }
        if (stopped.add(top)) {
            controller(top).stop();
        }
        covers.add(intent);
    }

    /** Leaves the newest outside screen; the app comes back once none covers it. */
    private static Intent uncover() {
        Intent cover = covers.remove(covers.size() - 1);
        bringBack(topActivity());
        return cover;
    }

    /** Unless an outside screen covers it, the top activity comes back: restarted if stopped, resumed if paused. */
    private static void bringBack(Activity top) {
        if (top == null || !covers.isEmpty()) {
            return;
        }
        if (stopped.remove(top)) {
            controller(top).restart();
        }
        if (paused.remove(top)) {
            controller(top).resume();
        }
    }

    /** Brings a running activity to the front, before any outside screen, with the intent: paused, onNewIntent, resumed. */
    private static void toFront(Activity activity, Intent intent) {
        covers.clear();
        Activity top = topActivity();
        if (top != null && paused.add(top)) {
            controller(top).pause();
        }
        ActivityController<? extends Activity> c = controller(activity);
        live.remove(c);
        live.add(c);
        c.newIntent(intent);
        bringBack(activity);
    }

    /**
     * Runs the app's services started since the last call (created on the first start) and each
     * newly scheduled job, printing "service: <class>"; prints each new alarm and toast, and each
     * notification posted or gone.
     */
    private static void runBackground() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> c = service(intent.getComponent());
            if (c != null) {
                c.withIntent(intent).startCommand(0, ++startId);
            }
        }
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            ServiceController<? extends Service> c = seen.add(job) ? service(job.getService()) : null;
            if (c != null && c.get() instanceof JobService) {
                // Only the system makes JobParameters; the app's jobs here don't read them.
                ((JobService) c.get()).onStartJob(null);
            }
        }
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (seen.add(alarm)) {
                System.out.println("alarm: in " + (alarm.triggerAtTime - System.currentTimeMillis()) + " ms "
                        + (alarm.operation != null ? describe(shadowOf(alarm.operation).getSavedIntent()) : alarm.onAlarmListener));
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            now.put(n.getId(), n.getNotification());
            if (notifications.get(n.getId()) != n.getNotification()) {
                Bundle extras = n.getNotification().extras;
                System.out.println("notification: " + n.getId() + " " + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("notification gone: " + id);
            }
        }
        notifications.clear();
        notifications.putAll(now);
    }

    /** The running instance of the app's service, or null if it was never started. */
    public static Service service(Class<? extends Service> cls) {
        app();
        return services.containsKey(cls) ? services.get(cls).get() : null;
    }

    /** The app's service of that component, created on first use; null for another app's. */
    private static ServiceController<? extends Service> service(ComponentName cn) {
        Class<? extends Service> cls = cn == null ? null : appClass(cn.getClassName(), Service.class);
        if (cls == null) {
            return null;
        }
        System.out.println("service: " + cls.getName());
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(cls).create());
        }
        return services.get(cls);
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
        return appClass(name, Activity.class);
    }

    private static <T> Class<? extends T> appClass(String name, Class<T> type) {
        try {
            return name == null ? null : Class.forName(name, true, Device.class.getClassLoader()).asSubclass(type);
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
                stopped.remove(c.get());
                if (!c.get().isDestroyed()) {
                    c.close();
                }
            }
        }
        bringBack(topActivity());
    }

    /** Lets {@code ms} of real time pass in 20 ms steps, moving the looper clock along with it. */
    public static void pass(long ms) {
        app();
        for (long t = 0; t < ms; t += STEP_MS) {
            takeStarted(topActivity());
            runBackground();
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
        runBackground();
        reapFinished();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** About 300 ms, so that replies from the stand-in server arrive. */
    public static void settle() {
        pass(300);
    }

    /**
     * A shown view of the top window by id name (app package, then "android"), else by simple class
     * name; "ok" and "cancel" also name an AlertDialog's button1 and button2.
     */
    public static View find(String name) {
        Object w = topWindow();
        View root = root(w);
        if (root == null) {
            throw new IllegalStateException(w == null ? "no window" : "an outside screen covers the app: " + w);
        }
        int id = app().getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0 && w instanceof AlertDialog && (name.equals("ok") || name.equals("cancel"))) {
            name = name.equals("ok") ? "button1" : "button2";
        }
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        final int found = id;
        final String simpleName = name;
        View v = id == 0 ? null : shownView(root, view -> view.getId() == found);
        if (v == null) {
            v = shownView(root, view -> view.getClass().getSimpleName().equals(simpleName));
        }
        if (v == null) {
            throw new IllegalStateException("no shown view '" + name + "' in " + w);
        }
        return v;
    }

    /** The decor view of a dialog or an activity; null for an outside screen. */
    public static View root(Object window) {
        return window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView()
                : window instanceof Activity ? ((Activity) window).getWindow().getDecorView() : null;
    }

    /** The last shown view that matches, in drawing order (hidden pages may reuse the same ids). */
    private static View shownView(View view, Predicate<View> match) {
        if (!view.isShown()) {
            return null;
        }
        View found = match.test(view) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = shownView(((ViewGroup) view).getChildAt(i), match);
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

    /** A finger on the view: down at its centre, five moves on to dx, dy further, up; the view handles each. */
    public static void drag(String name, int dx, int dy) {
        View v = find(name);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(v, down, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y + dy * i / 5f);
        }
        touch(v, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View v, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
        pass(STEP_MS);
    }

    /** Hands the readings of a shake (18 m/s² across, gravity down) to the accelerometer's listeners. */
    public static void shake() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            throw new IllegalStateException("no accelerometer");
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{18f, 2f, 9.8f}).build());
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
        if (w instanceof Intent) {
            uncover();
        } else if (w instanceof Dialog) {
            ((Dialog) w).onBackPressed();
        } else if (w instanceof Activity) {
            ((Activity) w).onBackPressed();
        } else {
            throw new IllegalStateException("no window");
        }
    }

    /**
     * Leaves the outside screen that covers the app, if one does: on the app's own settings page, ok
     * grants the permissions it was refused. Else answers the newest outside screen started for a
     * result, with RESULT_OK (ok) or RESULT_CANCELED and the extras ("data" is the result's data
     * Uri). A permission request grants (ok) or denies its permissions.
     */
    public static Intent answer(boolean ok, Map<String, String> extras) {
        app();
        if (!covers.isEmpty()) {
            Intent cover = covers.get(covers.size() - 1);
            Uri page = cover.getData();
            if (ok && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(cover.getAction()) && page != null
                    && app.getPackageName().equals(page.getSchemeSpecificPart())) {
                decide(refusals.keySet().toArray(new String[0]), true);
            }
            return uncover();
        }
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending p = pending.remove(i);
            if (!p.from.isDestroyed()) {
                return answer(p, ok, extras);
            }
        }
        throw new IllegalStateException("no screen is waiting for an answer");
    }

    private static Intent answer(Pending p, boolean ok, Map<String, String> extras) {
        Intent data = new Intent();
        if (extras != null) {
            for (Map.Entry<String, String> e : extras.entrySet()) {
                if (e.getKey().equals("data")) {
                    data.setData(Uri.parse(e.getValue()));
                } else {
                    data.putExtra(e.getKey(), e.getValue());
                }
            }
        }
        if (REQUEST_PERMISSIONS.equals(p.intent.getAction())) {
            String[] names = p.intent.getStringArrayExtra(PERMISSION_NAMES);
            if (names == null) {
                names = new String[0];
            }
            int[] results = new int[names.length];
            Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            decide(names, ok);
            data.putExtra(PERMISSION_NAMES, names);
            data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        }
        shadowOf(p.from).receiveResult(p.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return p.intent;
    }

    /** Grants or refuses the permissions; as on Android 11+, the system shows the rationale after one refusal only. */
    private static void decide(String[] names, boolean granted) {
        for (String name : names) {
            int refused = granted ? 0 : refusals.getOrDefault(name, 0) + 1;
            if (granted) {
                refusals.remove(name);
            } else {
                refusals.put(name, refused);
            }
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, refused == 1);
        }
        if (granted) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
        }
    }
}
