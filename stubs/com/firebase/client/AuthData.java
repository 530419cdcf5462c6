// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

/** Result of a successful login (only anonymous login exists in the stand-in). */
public class AuthData {
    private final String uid;

    AuthData(String uid) {
        this.uid = uid;
    }

    @Override public String toString() { return "AuthData{uid='" + uid + "', provider='anonymous'}"; }
}
