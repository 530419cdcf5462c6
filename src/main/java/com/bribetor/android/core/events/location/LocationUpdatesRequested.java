/*
 * Marker event with no fields; receivers react to its type alone.
 */
package com.bribetor.android.core.events.location;

public class LocationUpdatesRequested {
}
