/* Stand-in for the Facebook SDK's Profile (not available here): there is no Graph API to fetch the
   profile from, so it only logs what would be fetched. */
package com.facebook;

import android.util.Log;

public final class Profile {

    private Profile() {
    }

    public static void fetchProfileForCurrentAccessToken() {
        if (AccessToken.getCurrentAccessToken() == null) {
            Log.i("FacebookProfile", "no current access token, no profile to fetch");
        } else {
            Log.i("FacebookProfile", "profile fetch skipped (no Graph API here)");
        }
    }
}
