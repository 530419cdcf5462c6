/*
 * Jackson model of one song, with each JSON key bound explicitly to a field and its accessors, and
 * unknown keys skipped on read. The gravatarUrl field is excluded from JSON in both directions, so
 * it only gets a value when the setter is called. Equality compares ids, while hashCode falls back
 * to the identity hash when the id is null.
 */
package com.bribetor.android.core.models.music;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Song implements Serializable {

    @JsonProperty("title")
    private String title;

    @JsonProperty("id")
    private String id;

    @JsonProperty("album")
    private String album;

    @JsonProperty("artist")
    private String artist;

    @JsonProperty("albumArtUrl")
    private String albumArtUrl;

    @JsonProperty("albumId")
    private String albumId;

    @JsonProperty("artistId")
    private String artistId;

    @JsonProperty("addedBy")
    private String addedBy;

    /**
     * Starts empty rather than null; setVotes replaces the whole map instead of merging into it.
     */
    @JsonProperty("votes")
    private Map<String, String> votes = new HashMap<>();

    @JsonIgnore
    private String gravatarUrl;

    @JsonProperty("source")
    private String source;

    @JsonProperty("shareUrl")
    private String shareUrl;

    /**
     * Bound to the JSON key ".priority" and typed Object, so any JSON value type can be held.
     */
    @JsonProperty(".priority")
    private Object priority;

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("album")
    public String getAlbum() {
        return album;
    }

    @JsonProperty("artist")
    public String getArtist() {
        return artist;
    }

    @JsonProperty("albumArtUrl")
    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    @JsonProperty("addedBy")
    public String getAddedBy() {
        return addedBy;
    }

    @JsonProperty("addedBy")
    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    @JsonProperty("votes")
    public Map<String, String> getVotes() {
        // Returns the map itself, so changes made by callers change this song's votes.
        return votes;
    }

    public void setVotes(Map<String, String> votes) {
        this.votes = votes;
    }

    @JsonIgnore
    public String getGravatarUrl() {
        return gravatarUrl;
    }


    @JsonIgnore
    public void setGravatarUrl(String gravatarUrl) {
        this.gravatarUrl = gravatarUrl;
    }

    @JsonProperty("source")
    public String getSource() {
        return source;
    }

    @JsonProperty("shareUrl")
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    @JsonProperty("shareUrl")
    public String getShareUrl() {
        return this.shareUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;

        // Unlike hashCode, this throws NullPointerException when this song's id is null; a null id
        // on the other song simply yields false.
        return id.equals(song.id);
    }

    @Override
    public int hashCode() {
        // With a null id the identity hash is used, so such a song only hashes alongside its own
        // instance.
        return id != null ? id.hashCode() : super.hashCode();
    }

    @JsonProperty(".priority")
    public Object getPriority() {
        return priority;
    }

    @JsonProperty(".priority")
    public void setPriority(Object priority) {
        this.priority = priority;
    }

    public String generateShareText() {
        // Example: title "Song A" and artist "Band B" give "Song A - Band B"; a null part prints
        // as "null".
        return this.title + " - " + this.artist;
    }
}
