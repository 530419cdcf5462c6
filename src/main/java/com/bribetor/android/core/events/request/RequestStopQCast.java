/*
 * Asks to stop, with the trigger source and a flag saying whether the party should also end. The
 * two are independent, so any source may pass either flag value.
 */
package com.bribetor.android.core.events.request;

public class RequestStopQCast {
    private Source source;
    private boolean endParty;

    public Source getSource() {
        return source;
    }

    public boolean shouldEndParty() {
        return endParty;
    }

    public RequestStopQCast(Source source, boolean endParty) {
        this.source = source;
        this.endParty = endParty;
    }

    public enum Source {
        Overflow, Notification, Automatic
    }

}
