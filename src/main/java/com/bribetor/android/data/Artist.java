/*
 * Holds an artist's name, art URL and id as public fields and builds an artist from JSON; it
 * implements Serializable.
 */
package com.bribetor.android.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Artist implements Serializable{
    public String artistName;
    public String artistArtUrl;
    public String artistId;

    public Artist(String artistName, String artistArtUrl, String artistId) {
        this.artistName = artistName;
        this.artistArtUrl = artistArtUrl;
        this.artistId = artistId;
    }

    /**
     * Throws when name, artistArtUrl or id is absent. If getString then fails on a key that is
     * present, the error is printed and null is returned.
     */
    public static Artist fromJSONObject(JSONObject source) throws JSONException {
        if (!source.has("name") || !source.has("artistArtUrl") || !source.has("id"))
            throw new JSONException("Not valid artist JSON");
        Artist artist = null;
        try {
            artist = new Artist(source.getString("name"),
                  source.getString("artistArtUrl"), source.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return artist;
    }
}
