/*
 * Carries one error message string, set at construction and returned unchanged to whoever receives
 * the event.
 */
package com.bribetor.android.core.events;

public class ErrorEvent {
    private String message;

    public ErrorEvent(String msg) {
        message = msg;
    }

    public String getMessage() {
        return message;
    }
}
