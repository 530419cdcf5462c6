/*
 * Lists an album's songs, each with a button that queues it. A row shows a tick when QueueAdapter
 * already holds the song's id, and an add button otherwise. Songs are appended with addSong. A tap
 * sends the song's JSON, marked with action "add", through the application's sendMessage and
 * switches the button to the tick in place. Rows are reused through a ViewHolder kept in the view
 * tag.
 */
package com.bribetor.android.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bribetor.android.QCastApplication;
import com.bribetor.android.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListAdapter extends BaseAdapter implements ListAdapter {
    private Context mContext;

    private ArrayList<Song> songs;
    public AlbumListAdapter(Context c){
        mContext = c;

        songs = new ArrayList<Song>();
    }

    public void addSong(Song s) {
        songs.add(s);
    }

    public int getCount(){
        return songs.size();
    }

    public Object getItem(int i){
        return songs.get(i);
    }

    /**
     * The position doubles as the id, so ids follow list order rather than song identity.
     */
    public long getItemId(int i){
        return i;
    }

    private class ViewHolder {
        public TextView song;
        public ImageView addButton;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View view;
        // The instanceof check reuses only rows this adapter inflated; any other view gets a fresh
        // layout and ViewHolder.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else {
            view = View.inflate(mContext, R.layout.album_song_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.song = (TextView) view.findViewById(R.id.list_song_name);
            viewHolder.addButton = (ImageView) view.findViewById(R.id.add_button);
            view.setTag(viewHolder);
        }

        final Song currentSong = songs.get(position);
        viewHolder.song.setText(currentSong.title);
        viewHolder.addButton.setTag(currentSong.songid);

        // Both branches set the image, background and listener, because a recycled row may still
        // carry another song's state.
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
                    // Dropping the listener stops a second tap from sending the song again. On a
                    // later bind, the button state comes from QueueAdapter's list again.
                    view.setOnClickListener(null);
                }
            });
        }

        return view;
    }
}
