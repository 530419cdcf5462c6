// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

/** Result of a successful login (only anonymous login exists in the stand-in). */
public class AuthData {
    private final String uid, provider, token;
    private final long expires;

    AuthData(String uid, String provider, String token, long expires) {
        this.uid = uid; this.provider = provider; this.token = token; this.expires = expires;
    }

    public String getUid() { return uid; }
    public String getProvider() { return provider; }
    public String getToken() { return token; }
    public long getExpires() { return expires; }
    public Map<String, Object> getAuth() { return Collections.<String, Object>singletonMap("uid", uid); }
    public Map<String, Object> getProviderData() { return Collections.emptyMap(); }
    @Override public String toString() { return "AuthData{uid='" + uid + "', provider='" + provider + "'}"; }
}
