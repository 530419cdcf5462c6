/*
 * Asks to join the party identified by a Firebase id, recording the source that began the join
 * and, optionally, a party title.
 */
package com.bribetor.android.core.events.request;

import com.bribetor.android.core.events.parties.JoinParty;

public class RequestJoinParty {
    private String firebaseId;
    private String partyTitle;
    private JoinParty.Source source;

    /**
     * This form leaves partyTitle null, so getPartyTitle returns null for joins built without a
     * title.
     */
    public RequestJoinParty(String firebaseId, JoinParty.Source source) {
        this.firebaseId = firebaseId;
        this.source = source;
    }

    public RequestJoinParty(String firebaseId, String partyTitle, JoinParty.Source source) {
        this.firebaseId = firebaseId;
        this.partyTitle = partyTitle;
        this.source = source;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public String getPartyTitle() {
        return partyTitle;
    }

    public JoinParty.Source getSource() {
        return source;
    }
}
