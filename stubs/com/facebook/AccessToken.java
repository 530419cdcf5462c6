// Stand-in for Facebook SDK 4's AccessToken: the signed-in user's id and token, cached in SharedPreferences like the SDK does.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private static final String CACHE = "com.facebook.AccessTokenManager.SharedPreferences";

    private static AccessToken current;
    private static SharedPreferences cache;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String accessToken, String applicationId, String userId) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    static synchronized void loadCached(Context context) {
        cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String token = cache.getString("token", null);
        String userId = cache.getString("userId", null);
        current = token != null && userId != null
                ? new AccessToken(token, cache.getString("applicationId", null), userId) : null;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        if (cache != null) {
            if (accessToken == null) {
                cache.edit().clear().apply();
            } else {
                cache.edit().putString("token", accessToken.token)
                        .putString("applicationId", accessToken.applicationId)
                        .putString("userId", accessToken.userId).apply();
            }
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
