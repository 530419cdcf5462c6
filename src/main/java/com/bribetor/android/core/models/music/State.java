/*
 * Jackson model of a party's shared playback state, read and written under explicit JSON keys with
 * unknown keys skipped. The no-argument constructor lets Jackson build an empty instance that it
 * then fills. The full constructor sets every field except gravatars. Playing and volume are
 * boxed, so a state read from JSON that lacks those keys leaves them null.
 */
package com.bribetor.android.core.models.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model class representing the current party state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class State {

    @JsonProperty("hostId")
    private String hostId;

    @JsonProperty("playing")
    private Boolean playing;

    @JsonProperty("volume")
    private Integer volume;

    /**
     * Has no setter or constructor argument, so only deserialization fills it.
     */
    @JsonProperty("gravatars")
    private Map<String, String> gravatars;

    // The backend party ID
    @JsonProperty("gaePartyId")
    private String gaePartyId;

    @JsonProperty("type")
    private String type;

    @JsonProperty("appVersion")
    private String appVersion;

    @JsonProperty("quality")
    private String quality;

    /**
     * Uses the snake_case key supported_services, unlike the camelCase keys elsewhere in this
     * class.
     */
    @JsonProperty("supported_services")
    private Set<String> supportedServices;

    public State() {
    }

    /**
     * Playing and volume arrive as primitives and are boxed, so a state built here never has them
     * null.
     */
    public State(String gaePartyId, String hostId, boolean playing, int volume, String type,
                 String appVersion, String quality, List<String> services) {

        this.hostId = hostId;
        this.playing = playing;
        this.volume = volume;

        this.gaePartyId = gaePartyId;

        this.type = type;
        this.appVersion = appVersion;
        this.quality = quality;

        // Copying the list into a set drops duplicates and order; a null list throws
        // NullPointerException.
        supportedServices = new HashSet<>(services);
    }

    @JsonProperty("hostId")
    public String getHostId() {
        return hostId;
    }

    @JsonProperty("hostId")
    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    @JsonProperty("playing")
    public Boolean getPlaying() {
        return playing;
    }

    @JsonProperty("playing")
    public void setPlaying(Boolean playing) {
        this.playing = playing;
    }

    @JsonProperty("volume")
    public Integer getVolume() {
        return volume;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    public String getGaePartyId() {
        return gaePartyId;
    }

    public void setGaePartyId(String gaePartyId) {
        this.gaePartyId = gaePartyId;
    }

    @JsonProperty("quality")
    public String getQuality() {
        return quality;
    }

    @JsonProperty("quality")
    public void setQuality(String quality) {
        this.quality = quality;
    }

    @JsonProperty("supported_services")
    public Set<String> getSupportedServices() {
        return supportedServices;
    }

    @JsonProperty("gravatars")
    public Map<String, String> getGravatars() {
        return gravatars;
    }
}
