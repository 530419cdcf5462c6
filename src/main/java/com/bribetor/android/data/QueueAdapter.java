/*
 * Keeps the play queue as one process-wide song list behind a single adapter. getInstance creates
 * the adapter on first use and empties the list on every call; add, insertAtPosition, remove and
 * clearAll then change the list and notify the view. The list is static, so containsSongId lets
 * the song adapters ask whether an id is queued without holding the instance. Rows show title,
 * artist, album art loaded by Ion, and a badge when the song's addedBy equals this device's id.
 */
package com.bribetor.android.data;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bribetor.android.R;

import java.util.ArrayList;
import java.util.List;

public class QueueAdapter extends BaseAdapter implements ListAdapter {
    private static final String TAG = "QueueAdapter";
    private Context mContext;
    private static QueueAdapter instance = null;
    /**
     * Static and created only in the constructor, so getInstance must have run before
     * containsSongId or any other use.
     */
    private static List<Song> songs;

    private QueueAdapter(Context c) {
        mContext = c;
        songs = new ArrayList<Song>();
    }

    /**
     * Get the instance of the QueueAdapter. If one does not exist yet, we create it.
     * If one does exist, we clear the current list of songs and return it.
     *
     * @return The instance, with an empty list of songs.
     */
    public static QueueAdapter getInstance(Context context) {
        if (instance == null) {
            // The context is kept only from this first call; contexts passed by later callers are
            // ignored.
            instance = new QueueAdapter(context);
        }
        songs.clear();
        return instance;
    }

    private class ViewHolder {
        public TextView song;
        public TextView artist;
        public ImageView albumImage;
        public TextView youBadge;
    }

    public void add(Song song) {
        Log.d(TAG, "add " + song.artist + " : " + song.title);
        songs.add(song);
        notifyDataSetChanged();
    }

    public void clearAll() {
        songs.clear();
        notifyDataSetChanged();
    }

    public void insertAtPosition(Song song, int position) {
        // Positions past the end append: with 3 songs, position 10 inserts at index 3. A negative
        // position is not clamped and makes add throw.
        int index = Math.min(position, songs.size());
        songs.add(index, song);
        notifyDataSetChanged();
    }

    public Song getAtPosition(int position) {
        return songs.get(position);
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int i) {
        return songs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View view;
        final Song currentSong = songs.get(position);
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else {
            viewHolder = new ViewHolder();
            view = View.inflate(mContext, R.layout.queue_list_item, null);
            viewHolder.song = (TextView) view.findViewById(R.id.list_song_name);
            viewHolder.artist = (TextView) view.findViewById(R.id.list_artist_name);
            viewHolder.albumImage = (ImageView) view.findViewById(R.id.album_image);
            viewHolder.youBadge = (TextView) view.findViewById(R.id.you_badge);

            view.setTag(viewHolder);
        }

        viewHolder.song.setText(currentSong.title);
        viewHolder.artist.setText(currentSong.artist);
        // The device id is read from the gservices provider on every bind. INVISIBLE keeps the
        // badge's space, so the row layout does not shift.
        if(currentSong.addedBy.equals(Constants.getAndroidId(mContext))) {
            viewHolder.youBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.youBadge.setVisibility(View.INVISIBLE);
        }
        Ion.with(viewHolder.albumImage).load(currentSong.albumArtUrl);

        return view;
    }

    public static boolean containsSongId(String id) {
        boolean result = false;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).songid.equals(id)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void remove(String itemID) {
        boolean removedItem = false;
        // Removes every entry with the id, not just the first. With ids a,b,b,c and itemID b, i=1
        // removes one b, steps back, and removes the second b on the next pass.
        for (int i = 0; i < getCount(); i++) {
            if (songs.get(i).songid.equals(itemID)) {
                songs.remove(i);
                // the next song has shifted into this index, so check it again
                i--;
                removedItem = true;
            }
        }
        if (removedItem) {
            notifyDataSetChanged();
        }
    }
}
