/*
 * Holds a status and a URL read from a JSON response, ignoring other keys.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SongResponse {
    private String status, url;

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
