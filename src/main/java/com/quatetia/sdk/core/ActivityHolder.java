/*
 * Tracks the application and a list of live activities ordered by most recent use. init registers
 * lifecycle callbacks once: creation and resume move an activity to the end of the list, and
 * destruction removes it. getActivity returns the end of the list. Every list access locks the
 * list itself, so readers on other threads see a consistent list.
 */
package com.quatetia.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the application and follows its activities through lifecycle callbacks. The current
 * activity is the one most recently created or resumed that is not yet destroyed.
 */
public class ActivityHolder {
    private static Application application;
    private static final List<Activity> activities = new ArrayList<>();

    public static void init(Application app) {
        // Only the first init registers callbacks; later calls are ignored, even with a different
        // Application.
        if (application != null) {
            return;
        }
        application = app;
        // Activities that already exist when init runs are added only when they next resume.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                moveToTop(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                moveToTop(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (activities) {
                    activities.remove(activity);
                }
            }
        });
    }

    private static void moveToTop(Activity activity) {
        synchronized (activities) {
            // Removing first keeps each activity in the list at most once; for example [A, B]
            // becomes [B, A] when A resumes.
            activities.remove(activity);
            activities.add(activity);
        }
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * The application context, or null before init.
     */
    public static Context getContext() {
        return application == null ? null : application.getApplicationContext();
    }

    public static Activity getActivity() {
        synchronized (activities) {
            // Null before any activity is tracked, or after all of them are destroyed.
            return activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }
}
