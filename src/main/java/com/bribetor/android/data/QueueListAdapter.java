/*
 * Shows the play queue in a RecyclerView, with songs kept in a SortedList ordered by their numeric
 * priority. Queue updates arrive over an Otto bus: the first song is held aside as the current
 * one, and the rest replace the rows. A drag gives the moved song a priority between its new
 * neighbours, and when the touch ends the whole reordered list is posted as one bulk request.
 * Swiping a row removes it and posts a delete. Each row has a popup menu for sharing, and the host
 * also gets play-next.
 */
package com.bribetor.android.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.util.SortedList;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;
import com.bribetor.android.activities.QCastBaseActivity;
import com.bribetor.android.core.QCastApplication;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.events.queue.QueueUpdateEvent;
import com.bribetor.android.core.events.request.RequestBulkAddSongs;
import com.bribetor.android.core.events.request.RequestDeleteSong;
import com.bribetor.android.core.events.request.RequestPlayNext;
import com.bribetor.android.core.models.music.Song;
import com.bribetor.android.core.transform.CircularTransformation;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class QueueListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "QueueListAdapter";
    private QCastBaseActivity mActivity;

    private CircularTransformation circularTransformation;

    /**
     * The SortedList keeps songs ordered by the callback below. SortedListAdapterCallback forwards
     * the list's inserts, moves and removals to this adapter's notify methods.
     */
    private SortedList<Song> mSongs;
    /**
     * This is the head of the last queue update and is kept out of mSongs. It bounds the new
     * priority when a song is dragged onto the top row.
     */
    private Song currentSong;

    /**
     * onItemMove sets this flag and onTouchUp clears it, so a drag across many rows posts only one
     * bulk request.
     */
    private boolean mReorderInProgress;
    private Bus bus;

    public QueueListAdapter(QCastBaseActivity activity) {
        mActivity = activity;

        final float density = mActivity.getResources().getDisplayMetrics().density;
        // The radius is 32dp in pixels, for example 64 px at density 2.0.
        final int radius = (int) (32.0F * density);
        circularTransformation = new CircularTransformation(radius, false);

        mSongs = new SortedList<>(Song.class, new SortedListAdapterCallback<Song>(this) {
            @Override
            public int compare(Song song1, Song song2) {
                // Equal priorities return 1, never 0, so no two songs are ranked as equal.
                return ((Double) song1.getPriority() < (Double) song2.getPriority() ? -1 : 1);
            }

            @Override
            public boolean areContentsTheSame(Song oldItem, Song newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(Song item1, Song item2) {
                return item1.equals(item2);
            }
        });
        bus = ((QCastApplication) activity.getApplication()).getBus();
        // Registering lets onQueueUpdate receive the queue updates posted on the bus.
        bus.register(this);
    }

    /**
     * This is our mActivity's way of knowing when we let go when dragging our views
     */
    public void onTouchUp() {
        if (mReorderInProgress) {
            // The rows are copied in sorted order, which already reflects the priorities set
            // during the drag.
            List<Song> orderedSongs = new ArrayList<Song>(mSongs.size());
            for (int i = 0; i < mSongs.size(); i++) {
                orderedSongs.add(mSongs.get(i));
            }
            bus.post(new RequestBulkAddSongs(orderedSongs));
            mReorderInProgress = false;
        }
    }

    /**
     * This gives the dragged song a priority that sorts it into toPosition. Dragging down onto a
     * row of 3.0 with 5.0 beneath it sets 4.0. Dragging onto the last row, 7.0, sets 57.0.
     * Dragging up onto row 0, 2.0, while the current song is 1.0 sets 1.5. Dragging up onto row 2,
     * 4.0, with 3.0 above it sets 3.5.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition >= 0 && toPosition >= 0) {
            mReorderInProgress = true;

            Song fromItem = mSongs.get(fromPosition);

            Song toItem = mSongs.get(toPosition);

            if (fromPosition < toPosition) {
                if (toPosition == mSongs.size() - 1) {
                    // Dragging item to the end of the queue
                    fromItem.setPriority((Double) toItem.getPriority() + 50.0);
                } else if (toPosition + 1 < mSongs.size()) {
                    // Dragging item from low to high priority
                    Song beneathItem = mSongs.get(toPosition + 1);
                    fromItem.setPriority(((Double) toItem.getPriority() + (Double) beneathItem.getPriority())/2);
                }
            } else if (fromPosition > toPosition) {
                if (toPosition - 1 >= 0) {
                    // Dragging item from high to low priority
                    Song aboveItem = mSongs.get(toPosition - 1);
                    fromItem.setPriority(((Double) toItem.getPriority() + (Double) aboveItem.getPriority())/2);
                } else {
                    // With no current song, the dragged song keeps its old priority.
                    if (currentSong != null) {
                        fromItem.setPriority(((Double) toItem.getPriority() + (Double) currentSong.getPriority())/2);
                    }
                }
            }
            // Each position is re-sorted, and the song from fromPosition, which carries the new
            // priority, moves into place.
            mSongs.recalculatePositionOfItemAt(toPosition);
            mSongs.recalculatePositionOfItemAt(fromPosition);
        }
        // This returns true in every case, including negative positions, which change nothing.
        return true;
    }

    /**
     * An index outside the list makes get throw, which is caught, so nothing is removed or posted.
     */
    public void onItemDismiss(int position) {
        Song deletedSong = null;
        try {
            deletedSong = mSongs.get(position);
        } catch (Exception e) {

        }
        if (deletedSong != null) {
            mSongs.removeItemAt(position);
            bus.post(new RequestDeleteSong(deletedSong, RequestDeleteSong.Source.Swipe));
        }
    }

    /**
     * Returns null rather than throwing when i is outside the list.
     */
    public Song getSongAt(int i) {
        Song s = null;
        try {
            s = mSongs.get(i);
        } catch (Exception e) {

        }
        return s;
    }

    @Subscribe
    public void onQueueUpdate(QueueUpdateEvent event) {
        List<Song> qList = event.getQueue();
        if (qList.size() > 0) {
            // The head is removed from the event's own list before that list fills the rows.
            currentSong = qList.get(0);
            qList.remove(0);
        }
        // The rows become exactly the new songs, each placed by priority.
        mSongs.replaceAll(qList);
        // This rebinds every row after replaceAll, whatever changes replaceAll itself reported.
        notifyItemRangeChanged(0,mSongs.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_list_item,
                parent, false);

        return new SongViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SongViewHolder) {
            final SongViewHolder songHolder = (SongViewHolder) holder;
            Song s = mSongs.get(position);
            songHolder.songName.setText(s.getTitle());
            songHolder.artistName.setText(s.getArtist());
            songHolder.queueContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's place is read now, since rows above it may have been swiped away
                    // or moved since it was bound.
                    final int adapterPosition = songHolder.getAdapterPosition();
                    PopupMenu popup = new PopupMenu(mActivity, view);
                    popup.getMenuInflater().inflate(R.menu.queue_popup, popup.getMenu());

                    // Play-next is shown only to the host. It is never shown for row 0, or for a
                    // row with no position, where getAdapterPosition returns -1.
                    if (QConstants.isHost(mActivity) && adapterPosition > 0) {
                        popup.getMenu().findItem(R.id.play_next_menu_item).setVisible(true);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Song song = null;
                            // A row that has left the list has no position, so the failed lookup
                            // leaves song null and the click is not handled.
                            try {
                                song = mSongs.get(adapterPosition);
                            } catch (Exception e) {

                            }
                            if (song != null) {
                                switch (menuItem.getItemId()) {
                                    case R.id.play_next_menu_item:
                                        // The request carries the song and the row's position at
                                        // the time of the click.
                                        bus.post(new RequestPlayNext(song, adapterPosition));
                                        return true;
                                    case R.id.share_track_menu_item:
                                        shareTrack(song);
                                        return true;
                                    default:
                                        break;
                                }
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha. The placeholder shows
            // until the art loads.
            Picasso.with(mActivity).load(s.getAlbumArtUrl())
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.song_placeholder)
                    .fit()
                    .centerCrop()
                    .into(songHolder.albumImage);

            // A song with no gravatar hides the picture with GONE, so it takes no space. The
            // VISIBLE branch undoes this on a recycled holder.
            if (s.getGravatarUrl() != null)
            {
                Picasso.with(mActivity).load(s.getGravatarUrl())
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .transform(circularTransformation)
                        .into(songHolder.profPic);
                songHolder.profPic.setVisibility(View.VISIBLE);
            }
            else
            {
                songHolder.profPic.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it changes whenever rows move.
        return i;
    }

    @Override
    public int getItemCount() {
        return mSongs.size();
    }

    private void shareTrack(Song s) {
        // A song with a share URL opens in a viewer. Otherwise its generated text goes to a share
        // chooser.
        if (s.getShareUrl() != null) {
            viewURL(s.getShareUrl());
        } else {
            shareText(s.generateShareText());
        }
    }

    private void viewURL(String shareURL) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(shareURL));

        if (mActivity != null) {
            mActivity.startActivity(viewIntent);
        }
    }

    private void shareText(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        if (mActivity != null) {
            mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getResources().getText(R.string.share_track)));
        }
    }

    static class SongViewHolder extends RecyclerView.ViewHolder  {
        @BindView(R.id.list_song_name) TextView songName;
        @BindView(R.id.list_artist_name) TextView artistName;
        @BindView(R.id.album_image) ImageView albumImage;
        @BindView(R.id.prof_pic) ImageView profPic;
        @BindView(R.id.queueContextMenu) ImageView queueContextMenu;

        public SongViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
