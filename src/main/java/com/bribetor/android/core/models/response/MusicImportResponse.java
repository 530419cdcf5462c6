/*
 * Reads only the status from a JSON response and ignores every other key.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MusicImportResponse {
    private String status;

    public String getStatus() {
        return status;
    }

}
