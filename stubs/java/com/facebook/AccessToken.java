/* Stand-in for the Facebook SDK's AccessToken (not available here): the token of a sign-in; the last
   one is kept as the current token until LoginManager.logOut(). */
package com.facebook;

public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
