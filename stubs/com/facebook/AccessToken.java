// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members FacePoker calls.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** Tokens here come straight from a sign-in result and carry no expiry. */
    public boolean isExpired() {
        return false;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Kept only in memory here, whereas the SDK also persists it.
        current = accessToken;
    }
}
