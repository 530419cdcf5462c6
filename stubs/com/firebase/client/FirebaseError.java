// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

/** An error handed to listeners. The in-memory stand-in never produces one by itself. */
public class FirebaseError {
    public static final int DATA_STALE = -1, OPERATION_FAILED = -2, PERMISSION_DENIED = -3,
            DISCONNECTED = -4, EXPIRED_TOKEN = -6, INVALID_TOKEN = -7, MAX_RETRIES = -8,
            OVERRIDDEN_BY_SET = -9, UNAVAILABLE = -10, USER_CODE_EXCEPTION = -11,
            NETWORK_ERROR = -24, WRITE_CANCELED = -25, UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    public FirebaseError(int code, String message) { this(code, message, null); }

    public FirebaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details == null ? "" : details;
    }

    public static FirebaseError fromException(Throwable e) {
        return new FirebaseError(USER_CODE_EXCEPTION, "User code called from the Firebase runloop threw an exception:\n" + e, String.valueOf(e.getMessage()));
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public String getDetails() { return details; }
    public FirebaseException toException() { return new FirebaseException("Firebase error: " + message); }
    @Override public String toString() { return "FirebaseError: " + message; }
}
