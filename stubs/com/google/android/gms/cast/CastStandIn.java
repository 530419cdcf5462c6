// Not in Play services: the one Cast device of this machine (a plain receiver that accepts every launch and message) and a record of what the app asked of it.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public final class CastStandIn {
    /** The device MediaRouter reports as its only Cast route. */
    public static final CastDevice DEVICE = new CastDevice("qcast-stand-in-cast-device", "Living Room TV");

    private static String launchedAppId;
    private static String sessionId;
    private static int sessions;
    private static final List<SentMessage> sentMessages = new ArrayList<>();

    private CastStandIn() {
    }

    /** The app id of the last launchApplication, or null. */
    public static synchronized String getLaunchedAppId() {
        return launchedAppId;
    }

    /** Every sendMessage, in order. */
    public static synchronized List<SentMessage> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    /** Forgets everything (the record is static, so tests reset it between runs). */
    public static synchronized void reset() {
        launchedAppId = null;
        sessionId = null;
        sentMessages.clear();
    }

    static synchronized String launch(String appId) {
        launchedAppId = appId;
        sessionId = "stand-in-session-" + (++sessions);
        return sessionId;
    }

    static synchronized void send(String namespace, String message) {
        sentMessages.add(new SentMessage(namespace, message));
    }

    static synchronized void stop(String session) {
        if (session != null && session.equals(sessionId)) {
            sessionId = null;
        }
    }

    public static final class SentMessage {
        public final String namespace;
        public final String message;

        SentMessage(String namespace, String message) {
            this.namespace = namespace;
            this.message = message;
        }

        @Override
        public String toString() {
            return namespace + " " + message;
        }
    }
}
