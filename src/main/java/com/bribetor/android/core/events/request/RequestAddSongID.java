/*
 * Asks for a song to be added by service name and song ID instead of a Song object, reusing
 * RequestAddSong's Source enum and its optional priority.
 */
package com.bribetor.android.core.events.request;

public class RequestAddSongID {
    private String songID;
    private String service;
    private Object priority;
    private RequestAddSong.Source source;

    /**
     * Shortcut for requests from an intent: priority is null and source is Intent. The argument
     * order is service first, then id.
     */
    public RequestAddSongID(String service, String id) {
        this(service, id, null, RequestAddSong.Source.Intent);
    }

    public RequestAddSongID(String service, String id, Object priority, RequestAddSong.Source source) {
        this.service = service;
        this.songID = id;
        this.priority = priority;
        this.source = source;
    }

    public String getSongID() {
        return songID;
    }

    public Object getPriority() {
        return priority;
    }

    public String getService() {
        return service;
    }

    public RequestAddSong.Source getSource() {
        return source;
    }
}
