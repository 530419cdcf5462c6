package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Model class simply holding the data returned in the response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinPartyResponse {
}
