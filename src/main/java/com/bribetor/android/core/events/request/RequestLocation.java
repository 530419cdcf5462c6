/*
 * Marker event with no fields; receivers react to its type alone.
 */
package com.bribetor.android.core.events.request;

public class RequestLocation {
}
