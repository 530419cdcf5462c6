/*
 * Asks for a vote, recording only where it came from through VoteEvent's Source enum.
 */
package com.bribetor.android.core.events.request;

import com.bribetor.android.core.events.voting.VoteEvent;

public class RequestVote {
    private VoteEvent.Source source;

    public VoteEvent.Source getSource() {
        return source;
    }

    public RequestVote(VoteEvent.Source source) {
        this.source = source;
    }
}
