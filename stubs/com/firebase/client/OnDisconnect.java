package com.firebase.client;

/**
 * Writes the server would do when this client disconnects. The in-process stand-in never
 * disconnects, so they are accepted and never run.
 */
public class OnDisconnect {
    OnDisconnect() { }

    public void removeValue() { }
    public void cancel() { }
}
