package com.firebase.client;

/** Receives the whole value at a location (or query) once, or after every change. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);
    void onCancelled(FirebaseError error);
}
