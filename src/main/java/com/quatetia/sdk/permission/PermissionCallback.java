/*
 * Reports whether a requested runtime permission was granted or denied.
 */
package com.quatetia.sdk.permission;

public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
