/*
 * Callbacks for cast device discovery: a device found, a device removed, and several devices found
 * at once.
 */
package com.bribetor.android.interfaces;

import com.google.android.gms.cast.CastDevice;

public interface ChromecastDiscoveryListener {
    void onDeviceFound(CastDevice device);
    void onDeviceRemoved(CastDevice castDevice);
    void onMultipleDevicesFound();
}
