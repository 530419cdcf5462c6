package com.firebase.client;

/** Thrown for invalid use: bad URL or path, values that cannot be stored or mapped. */
public class FirebaseException extends RuntimeException {
    public FirebaseException(String message) { super(message); }
    public FirebaseException(String message, Throwable cause) { super(message, cause); }
}
