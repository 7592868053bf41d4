package com.quatetia.sdk.ui.view;

import android.view.ViewGroup;

/**
 * A page that SdkDialog stacks in its container.
 */
public interface SdkView {
    ViewGroup.LayoutParams getSdkViewLayoutParams();

    boolean hasWarningChild();

    boolean isFullPage();

    /**
     * Returns true when the page consumed the back press itself.
     */
    boolean handleBackPressed();
}
