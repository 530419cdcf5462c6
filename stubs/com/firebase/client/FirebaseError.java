// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

/** An error handed to listeners. The in-memory stand-in never produces one by itself. */
public class FirebaseError {
    private final String message;
    private final String details;

    FirebaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() { return message; }
    public String getDetails() { return details; }
    @Override public String toString() { return "FirebaseError: " + message; }
}
