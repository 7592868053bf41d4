/*
 * Looks up resource ids by name at run time in the app's own package, for layouts, strings,
 * drawables, styles and view ids. Each method returns 0 when no context is available, and
 * getIdentifier also returns 0 for an unknown name, so callers should treat 0 as not found.
 */
package com.quatetia.sdk.utils;

import android.content.Context;

import com.quatetia.sdk.core.ActivityHolder;

public class ResourceUtil {

    private static Context getContext() {
        return ActivityHolder.getContext();
    }

    public static int getLayoutId(String resourceName) {
        return getContext() == null ? 0 : getContext().getResources().getIdentifier(resourceName, "layout", getContext().getPackageName());
    }

    public static int getStringId(String resourceName) {
        return getContext() == null ? 0 : getContext().getResources().getIdentifier(resourceName, "string", getContext().getPackageName());
    }

    public static int getDrawableId(String resourceName) {
        return getContext() == null ? 0 : getContext().getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
    }

    public static int getStyleId(String resourceName) {
        return getContext() == null ? 0 : getContext().getResources().getIdentifier(resourceName, "style", getContext().getPackageName());
    }

    public static int getViewId(String resourceName) {
        return getContext() == null ? 0 : getContext().getResources().getIdentifier(resourceName, "id", getContext().getPackageName());
    }
}
