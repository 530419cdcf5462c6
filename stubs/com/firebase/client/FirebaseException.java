// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

/** Thrown for invalid use: bad URL or path, values that cannot be stored or mapped. */
public class FirebaseException extends RuntimeException {
    public FirebaseException(String message) { super(message); }
    public FirebaseException(String message, Throwable cause) { super(message, cause); }
}
