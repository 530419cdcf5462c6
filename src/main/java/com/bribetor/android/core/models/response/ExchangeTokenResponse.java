/*
 * Holds the auth token and status read from a JSON response; any other keys are ignored.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeTokenResponse {
    private String authtoken, status;

    public String getAuthtoken() {
        return authtoken;
    }

    public String getStatus() {
        return status;
    }
}
