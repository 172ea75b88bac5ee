// Stand-in for facebook-core: com.facebook.AccessToken.
package com.facebook;

public final class AccessToken {
    private final String token;

    /**
     * Only the token string is kept; the real class also needs application and user ids.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
