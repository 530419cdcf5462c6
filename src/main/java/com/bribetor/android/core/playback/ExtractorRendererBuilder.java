package com.bribetor.android.core.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Gives a player its audio source: an http(s) stream URL or the path of a cached file.
 */
public class ExtractorRendererBuilder {
    private final Context context;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    void buildRenderers(MediaPlayer player) throws IOException {
        if (uri.getScheme() == null) {
            player.setDataSource(uri.getPath());
        } else {
            player.setDataSource(context, uri);
        }
    }
}
