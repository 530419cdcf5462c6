/*
 * Holds one integer vote count, fixed at construction since the class has no setter.
 */
package com.bribetor.android.core.events.voting;

public class VoteCountUpdate {
    private int voteCount;

    public VoteCountUpdate(int voteCount) {
        this.voteCount = voteCount;
    }

    public int getVoteCount() {
        return voteCount;
    }
}
