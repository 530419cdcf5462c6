/*
 * Shows one PlaylistCardView per PlaylistMeta in an adapter-backed list. It reuses recycled card
 * views through a ViewHolder kept in each view's tag, and passes the same type string to every
 * card it binds.
 */
package com.bribetor.android.data.playlists;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bribetor.android.core.models.music.PlaylistMeta;
import com.bribetor.android.views.content.PlaylistCardView;

import java.util.ArrayList;
import java.util.List;

public class AllPlaylistsAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's own list object, not a copy, so later edits
     * to that list show once notifyDataSetChanged is called.
     */
    private List<PlaylistMeta> playlistMetas = new ArrayList<>();
    private Activity mActivity;
    private String type;

    public AllPlaylistsAdapter(Activity act, List<PlaylistMeta> list, String type) {
        this.playlistMetas = list;
        this.mActivity = act;
        this.type = type;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlistMetas.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Any recycled view already has its holder in its tag, because this method sets the tag on
     * every card it creates. A new card or a reused one is then rebound to the item at pos.
     */
    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        PlaylistMeta p = playlistMetas.get(pos);


        ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = new PlaylistCardView(mActivity);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        holder.playlistCardView.bind(p, type);
        return view;
    }

    static class ViewHolder {
        PlaylistCardView playlistCardView;

        public ViewHolder(View view) {
            this.playlistCardView = (PlaylistCardView) view;
        }
    }
}
