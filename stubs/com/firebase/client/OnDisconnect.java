// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

/**
 * Writes the server would do when this client disconnects. The in-process stand-in never
 * disconnects, so they are accepted and never run.
 */
public class OnDisconnect {
    OnDisconnect() { }

    public void removeValue() { }
}
