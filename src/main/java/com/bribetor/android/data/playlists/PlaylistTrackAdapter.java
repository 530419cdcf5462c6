/*
 * Lists the songs of one playlist as rows with title, artist, cover art and an add button, and
 * marks songs that are already queued. The constructor registers the adapter on the application's
 * Otto bus. onQueueUpdate then keeps the latest queue contents, and a tap on a row's add button
 * posts RequestAddSong. Rows read the queue set only when they are bound, so a queue update shows
 * only on rows bound after it.
 */
package com.bribetor.android.data.playlists;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestAddSong;
import com.bribetor.android.core.models.music.Song;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistTrackAdapter extends BaseAdapter {

    private QCastBaseActivity mActivity;
    private final String TAG = getClass().getName();
    private List<Song> trackList = new ArrayList<>();
    protected Bus bus;
    /**
     * Membership depends on Song's equals and hashCode. The whole set is replaced on each queue
     * event rather than edited.
     */
    protected Set<Song> queue = new HashSet<>();

    public PlaylistTrackAdapter(QCastBaseActivity activity, List<Song> trackList) {
        this.mActivity = activity;
        bus = ((QCastApplication) mActivity.getApplication()).getBus();
        // Registration happens on construction, so whoever stops using an adapter must unregister
        // it from the same bus, or it keeps receiving queue events.
        bus.register(this);
        this.trackList = trackList;
        notifyDataSetChanged();
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent e) {
        // Copies the event's queue into a fresh set, so later changes to the event's collection do
        // not reach this adapter. No redraw is requested here.
        queue = new HashSet<>(e.getQueue());
    }

    @Override
    public int getCount() {
        // A null track list counts as empty, giving zero rows.
        return trackList != null ? trackList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    /**
     * Binds title, artist, cover and add-button state for the song at position. Every property is
     * set on every call because recycled rows still carry the previous song's state.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = View.inflate(mActivity, R.layout.playlist_song_list_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        final Song song = trackList.get(position);
        holder.songName.setText(song.getTitle());
        holder.songName.setSelected(true);
        holder.songArtist.setText(song.getArtist());
        // RGB_565 uses half the memory per pixel of ARGB_8888. fit() sizes the image to the
        // ImageView, and the placeholder shows until the load completes.
        Picasso.with(mActivity).load(song.getAlbumArtUrl()).config(Bitmap.Config.RGB_565).placeholder(R.drawable.song_placeholder).fit().into(holder.albumImage);

        final ImageView addButton = holder.addButton;

        // A queued song gets a tick with no background and no click handler. The handler is
        // cleared explicitly because a recycled row may still hold one from another song.
        if (queue.contains(song)) {
            addButton.setImageResource(R.drawable.ic_action_tick);
            addButton.setBackgroundResource(0);
            addButton.setOnClickListener(null);
        } else {
            addButton.setImageResource(R.drawable.ic_action_add);
            // The background depends on the row's place in the list. With 1 track, row 0 gets the
            // single shape. With 3 tracks, rows 0, 1 and 2 get top, plain and bottom.
            if (trackList.size() == 1 && position == 0) {
                addButton.setBackgroundResource(R.drawable.add_button_background_single);
            } else if (position == 0) {
                addButton.setBackgroundResource(R.drawable.add_button_background_top);
            } else if (position == trackList.size() - 1) {
                addButton.setBackgroundResource(R.drawable.add_button_background_bottom);
            } else {
                addButton.setBackgroundResource(R.drawable.add_button_background);
            }
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button drops its handler and shows the tick at once, before any queue
                    // event arrives, so one tap posts one request.
                    addButton.setOnClickListener(null);
                    addButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_action_tick));
                    bus.post(new RequestAddSong(song, RequestAddSong.Source.Playlist));
                }
            });
        }


        // Only the last row hides its divider. Both branches set visibility because a recycled
        // last-row view may come back for a middle row.
        if (position == getCount()-1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * One holder is made per inflated row and stored in its tag. ButterKnife fills the annotated
     * fields from the row layout.
     */
    static class ViewHolder {
        @BindView(R.id.list_song_name)
        TextView songName;
        @BindView(R.id.list_artist_name)
        TextView songArtist;
        @BindView(R.id.album_image)
        ImageView albumImage;
        @BindView(R.id.add_button)
        ImageView addButton;
        @BindView(R.id.divider)
        View divider;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
