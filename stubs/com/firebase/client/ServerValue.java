// Stand-in for the Firebase 2.x Android client: an in-memory database shared by the process (the server can't be had).
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

/** Placeholders the "server" resolves on write; the stand-in resolves them to the local clock. */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
