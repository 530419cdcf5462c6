/*
 * Jackson model of a SoundCloud account check. It keeps only the permalink and avatar strings and
 * ignores every other field.
 */
package com.bribetor.android.core.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundCloudVerifyResponse {
    private String permalink, avatar;

    public String getPermalink() {
        return permalink;
    }

    public String getAvatar() {
        return avatar;
    }
}
