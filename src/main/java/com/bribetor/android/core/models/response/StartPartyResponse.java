/*
 * Serializable Jackson model of the reply to starting a party, holding a status, a short code, a
 * party code and a list of services. Unknown keys are skipped, and no setters exist, so the values
 * are read in through the annotated fields.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Model class simply holding the data returned in the response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartPartyResponse implements Serializable {
    @JsonProperty("status")
    private String status;

    @JsonProperty("shortcode")
    private String shortcode;

    @JsonProperty("code")
    private String code;

    /**
     * Has no default value, so a reply without the services key leaves this list null.
     */
    @JsonProperty("services")
    private List<String> services;

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    /**
     * The JSON key code is read and written through this getter, whose name differs from the key.
     */
    @JsonProperty("code")
    public String getGaePartyId() {
        return code;
    }

    @JsonProperty("shortcode")
    public String getShortcode() {
        return shortcode;
    }

    @JsonProperty("services")
    public List<String> getServices() {
        return services;
    }
}
