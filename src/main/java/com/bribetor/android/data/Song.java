/*
 * Holds one song's title, artist, id, art URL and the id of whoever added it, and converts to and
 * from JSON. toJSONObject writes the keys song and image, which fromJSONObject checks before
 * falling back to title and albumArtUrl.
 */
package com.bribetor.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Song {
    public String title;
    public String artist;
    public String songid;
    public String albumArtUrl;
    public String addedBy;

    public Song(String title, String artist, String songid, String albumArtUrl, String addedBy) {
        this.title = title;
        this.artist = artist;
        this.songid = songid;
        this.albumArtUrl = albumArtUrl;
        this.addedBy = addedBy;
    }

    public static Song fromJSONObject(JSONObject source) throws JSONException {
        if ((!source.has("song") && !source.has("title"))
              || !source.has("artist") || !source.has("id")
              || (!source.has("image") && !source.has("albumArtUrl") && !source.has("addedBy")))
            throw new JSONException("Not valid song JSON");
        Song song = null;
        try {
            // Each field takes the first present key among its alternatives, and a missing addedBy
            // becomes the empty string.
            song = new Song(source.has("song") ? source.getString("song") : source.getString("title"),
                    source.getString("artist"), source.getString("id"),
                    source.has("image") ? source.getString("image") : source.getString("albumArtUrl"),
                    source.has("addedBy") ? source.getString("addedBy") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return song;
    }

    /**
     * Failures from put are printed, and the object is returned with whatever keys were written
     * before the failure.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("image", albumArtUrl);
            jsonObj.put("artist", artist);
            jsonObj.put("song", title);
            jsonObj.put("id", songid);
            jsonObj.put("addedBy", addedBy);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObj;
    }
}
