/*
 * Callbacks that report a login with its user, or a logout.
 */
package com.quatetia.sdk.interf;

import com.quatetia.sdk.SdkUser;

public interface AccountListener {
    void didLoginSuccess(SdkUser user);

    void didLogout();
}
