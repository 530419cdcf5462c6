/*
 * Carries the song queue to receivers.
 */
package com.bribetor.android.core.events.queue;

import com.bribetor.android.core.models.music.Song;

import java.util.LinkedList;
import java.util.List;

public class QueueUpdateEvent {
    private List<Song> queue;

    public QueueUpdateEvent(List<Song> queue) {
        this.queue = queue;
    }

    /**
     * Builds a fresh LinkedList on each call, so callers may change the result without touching
     * the stored list; a null queue throws here.
     */
    public List<Song> getQueue() {
        return new LinkedList<>(queue);
    }
}
