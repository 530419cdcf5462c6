/*
 * Builds a song row with its title, artist, album art and an add button; create must be called
 * after construction. A song already in the queue shows a tick and no click handler. Otherwise, a
 * tap posts a RequestAddSong with the given source on the application's bus and switches the icon
 * to a tick.
 */
package com.bribetor.android.views.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.models.music.Song;
import com.squareup.picasso.Picasso;

public class SongItemView extends RelativeLayout {
    public SongItemView(Context context) {
        super(context);
    }

    public SongItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SongItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SongItemView create(final Song song, boolean isInQueue, final RequestAddSong.Source source) {
        inflate(getContext(), R.layout.song_list_item, this);
        TextView songName        = ButterKnife.findById(this, R.id.list_song_name);
        TextView songArtist      = ButterKnife.findById(this, R.id.list_artist_name);
        ImageView albumImage     = ButterKnife.findById(this, R.id.album_image);
        final ImageView addButton = ButterKnife.findById(this, R.id.add_button);

        songName.setText(song.getTitle());
        songName.setSelected(true);
        songArtist.setText(song.getArtist());
        // Load errors, including OutOfMemoryError, are printed, and the row is still built.
        try {
            Picasso.with(getContext())
                    .load(song.getAlbumArtUrl())
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.song_placeholder)
                    .fit()
                    .into(albumImage);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (isInQueue) {
            addButton.setImageResource(R.drawable.ic_action_tick);
            // Resource id 0 removes the background, so the tick is drawn without a button
            // background.
            addButton.setBackgroundResource(0x00000000);
            addButton.setOnClickListener(null);
        } else {
            addButton.setImageResource(R.drawable.ic_action_add);
            addButton.setBackgroundResource(R.drawable.add_button_background);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is cleared before posting, so a second tap cannot add the song
                    // again. Only the icon changes, and the add background stays.
                    addButton.setOnClickListener(null);
                    addButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
                    ((QCastApplication) getContext().getApplicationContext()).getBus().post(new RequestAddSong(song, source));
                }
            });
        }
        return this;
    }
}
