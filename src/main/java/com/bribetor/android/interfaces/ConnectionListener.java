/*
 * Callbacks for two connection events: a device connected, and a QCast connection established.
 */
package com.bribetor.android.interfaces;

public interface ConnectionListener {
    public void onDeviceConnected();

    public void onQCastConnected();
}
