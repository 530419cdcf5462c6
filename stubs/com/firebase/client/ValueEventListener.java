// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

/** Receives the whole value at a location (or query) once, or after every change. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);
    void onCancelled(FirebaseError error);
}
