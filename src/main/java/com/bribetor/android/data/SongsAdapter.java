/*
 * Shows a fixed list of songs parsed once from a JSONArray. Each row has the title, artist, album
 * art loaded by Ion, and a button that queues the song. The button shows a tick when QueueAdapter
 * already holds the song's id; otherwise a tap sends the song's JSON, marked with action "add",
 * through the application's sendMessage and switches the button to the tick. Rows are reused
 * through a ViewHolder kept in the view tag.
 */
package com.bribetor.android.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongsAdapter extends BaseAdapter implements ListAdapter {
    private static final String TAG = "SongsAdapter";
    private Context mContext;

    private ArrayList<Song> songs;
    /**
     * Parsing stops at the first element that throws and keeps the songs before it. With five
     * elements where the third lacks artist, the list holds two.
     */
    public SongsAdapter(Context c, JSONArray s){
        mContext = c;

        // 20 is only the starting capacity; the list grows past it.
        songs = new ArrayList<Song>(20);
        try {
            for(int i = 0; i < s.length(); i++)
                songs.add(Song.fromJSONObject(s.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCount(){
        return songs.size();
    }

    public Object getItem(int i){
        return songs.get(i);
    }

    /**
     * The position serves as the id, so ids follow position rather than song identity.
     */
    public long getItemId(int i){
        return i;
    }

    private class ViewHolder {
        public TextView song;
        public TextView artist;
        public ImageView albumImage;
        public ImageView addButton;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View view;
        // Only rows inflated by this adapter are reused; any other view gets a new layout and
        // ViewHolder.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else {
            view = View.inflate(mContext, R.layout.song_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.song = (TextView) view.findViewById(R.id.list_song_name);
            viewHolder.artist = (TextView) view.findViewById(R.id.list_artist_name);
            viewHolder.albumImage = (ImageView) view.findViewById(R.id.album_image);
            viewHolder.addButton = (ImageView) view.findViewById(R.id.add_button);

            view.setTag(viewHolder);
        }
        final Song currentSong = songs.get(position);
        viewHolder.song.setText(currentSong.title);
        viewHolder.artist.setText(currentSong.artist);
        viewHolder.addButton.setTag(currentSong.songid);
        Ion.with(viewHolder.albumImage).load(currentSong.albumArtUrl);

        // Each branch resets the image, background and listener, because a recycled row may hold
        // another song's state.
        if(QueueAdapter.containsSongId(currentSong.songid)) {
            viewHolder.addButton.setImageResource(R.drawable.ic_action_tick);
            viewHolder.addButton.setBackgroundResource(0);
            viewHolder.addButton.setOnClickListener(null);
        } else {
            viewHolder.addButton.setImageResource(R.drawable.ic_action_add);
            viewHolder.addButton.setBackgroundResource(R.drawable.button_background);

            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject send = currentSong.toJSONObject();

                    try {
                        send.put("action", "add");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    QCastApplication.get(mContext).sendMessage(send);

                    ((ImageView)view).setImageResource(R.drawable.ic_action_tick);
                    view.setBackgroundResource(0);
                    // Clearing the listener stops a repeat send. A later bind again takes the
                    // button state from QueueAdapter.
                    view.setOnClickListener(null);
                }
            });
        }

        return view;
    }
}
