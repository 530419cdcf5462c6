/*
 * Debug logging entry point whose d discards every message, so all QLog.d calls have no effect.
 */
package com.bribetor.android.core;

public class QLog {

    public static void d(String TAG, String message) {
    }
}
