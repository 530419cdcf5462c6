package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Model class simply holding the data returned in the response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangePassResponse {
    /**
     * Both values are read from JSON only; nothing here sets them.
     */
    private String password, status;

    public String getPassword() {
        return password;
    }

    public String getStatus() {
        return status;
    }
}
