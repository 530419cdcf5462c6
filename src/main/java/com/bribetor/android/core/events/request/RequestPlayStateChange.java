/*
 * Asks to resume or pause playback through one flag, where shouldPause is its negation. It also
 * names the trigger, such as a notification, a headset unplug or an audio focus change.
 */
package com.bribetor.android.core.events.request;

public class RequestPlayStateChange {
    private boolean shouldResume;
    private Source source;

    public Source getSource() {
        return source;
    }

    public RequestPlayStateChange(boolean shouldResume, Source source) {
        this.shouldResume = shouldResume;
        this.source = source;
    }

    public boolean shouldResume() {
        return shouldResume;
    }

    public boolean shouldPause() {
        return !shouldResume;
    }

    public enum Source {
        Notification, Main_Player, Headset_Unplugged, Focus_Regained, Focus_Lost
    }

}
