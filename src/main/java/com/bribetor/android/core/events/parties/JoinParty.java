/*
 * Reports a join attempt's outcome as a success flag plus which of three sources started it, with
 * both fixed at construction.
 */
package com.bribetor.android.core.events.parties;

public class JoinParty {
    private boolean successful;
    private Source source;

    public Source getSource() {
        return source;
    }

    public JoinParty(boolean successful, Source source) {
        this.successful = successful;
        this.source = source;
    }

    public boolean isSuccessful() {
        return successful;
    }


    public enum Source {
        Location, Code, Rejoin
    }

}
