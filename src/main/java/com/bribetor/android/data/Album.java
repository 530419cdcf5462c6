/*
 * Holds one album's ids, art URL, name and artist as public mutable fields, and builds an album
 * from a JSON object. It implements Serializable, so Java serialization can write it whole.
 */
package com.bribetor.android.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Serializable{
    public String albumId;
    public String artistId;
    public String albumArtUrl;
    public String albumName;
    public String albumArtist;

    public Album(String albumId, String artistId, String albumArtUrl, String albumName, String albumArtist) {
        this.albumId = albumId;
        this.artistId = artistId;
        this.albumArtUrl = albumArtUrl;
        this.albumName = albumName;
        this.albumArtist = albumArtist;
    }

    /**
     * Throws when any of id, artistId, albumArtUrl, name or artist is absent. If getString then
     * fails on a key that is present, the error is printed and null is returned instead.
     */
    public static Album fromJSONObject(JSONObject source) throws JSONException {
        if (!source.has("id") || !source.has("artistId") || !source.has("albumArtUrl") || !source.has("name")
              || !source.has("artist"))
            throw new JSONException("Not valid album JSON");
        Album album = null;
        try {
            album = new Album(source.getString("id"), source.getString("artistId"),
                  source.getString("albumArtUrl"), source.getString("name"),
                  source.getString("artist"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return album;
    }
}
