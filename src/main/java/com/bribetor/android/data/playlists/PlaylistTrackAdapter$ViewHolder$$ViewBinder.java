/*
 * Fills the five view fields of a PlaylistTrackAdapter.ViewHolder from a row view by id and
 * returns an Unbinder that sets them back to null. bind looks up each view as required and casts
 * it to the field's type, and the returned Unbinder can be used only once.
 */
package com.bribetor.android.data.playlists;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class PlaylistTrackAdapter$ViewHolder$$ViewBinder<T extends PlaylistTrackAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    Unbinder unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails when the id is not in the row, and the quoted field name goes into
    // that failure's message.
    view = finder.findRequiredView(source, R.id.list_song_name, "field 'songName'");
    target.songName = finder.castView(view, R.id.list_song_name, "field 'songName'");
    view = finder.findRequiredView(source, R.id.list_artist_name, "field 'songArtist'");
    target.songArtist = finder.castView(view, R.id.list_artist_name, "field 'songArtist'");
    view = finder.findRequiredView(source, R.id.album_image, "field 'albumImage'");
    target.albumImage = finder.castView(view, R.id.album_image, "field 'albumImage'");
    view = finder.findRequiredView(source, R.id.add_button, "field 'addButton'");
    target.addButton = finder.castView(view, R.id.add_button, "field 'addButton'");
    view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
    // divider is a plain View field, so the found view is stored without a cast.
    target.divider = view;
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends PlaylistTrackAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first successful call, so a second unbind throws instead of
      // running again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields bind set, so the holder stops referencing the row's views.
     */
    protected void unbind(T target) {
      target.songName = null;
      target.songArtist = null;
      target.albumImage = null;
      target.addButton = null;
      target.divider = null;
    }
  }
}
