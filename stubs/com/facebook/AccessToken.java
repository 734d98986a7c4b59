// Stand-in for the Facebook SDK's AccessToken: a token string.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** The stand-in keeps no current token. */
    public static void setCurrentAccessToken(AccessToken accessToken) {}
}
