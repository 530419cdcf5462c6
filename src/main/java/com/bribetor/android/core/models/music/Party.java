package com.bribetor.android.core.models.music;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A party as stored under "parties"; the Firebase id is its key there and is not stored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Party {
    private String title;
    @JsonIgnore
    private String firebaseId;

    public Party() {}

    public Party(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @JsonIgnore
    public String getFirebaseId() {
        return firebaseId;
    }

    @JsonIgnore
    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }
}
