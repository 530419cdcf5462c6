/*
 * Binds the five views of a queue row holder to its fields and clears them again. bind looks up
 * each view by id in the source, casts it to the field's type and returns an unbinder that holds
 * the target. Unbinding nulls every field and then the target, so the bindings can be cleared only
 * once.
 */
package com.bribetor.android.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

// Generated code from Butter Knife. Do not modify!
@SuppressWarnings("InnerClassFieldHidesOuterClassField")
public class QueueListAdapter$SongViewHolder$$ViewBinder<T extends QueueListAdapter.SongViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws if the id is missing, and the quoted text names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.list_song_name, "field 'songName'");
    target.songName = finder.castView(view, R.id.list_song_name, "field 'songName'");
    view = finder.findRequiredView(source, R.id.list_artist_name, "field 'artistName'");
    target.artistName = finder.castView(view, R.id.list_artist_name, "field 'artistName'");
    view = finder.findRequiredView(source, R.id.album_image, "field 'albumImage'");
    target.albumImage = finder.castView(view, R.id.album_image, "field 'albumImage'");
    view = finder.findRequiredView(source, R.id.prof_pic, "field 'profPic'");
    target.profPic = finder.castView(view, R.id.prof_pic, "field 'profPic'");
    view = finder.findRequiredView(source, R.id.queueContextMenu, "field 'queueContextMenu'");
    target.queueContextMenu = finder.castView(view, R.id.queueContextMenu, "field 'queueContextMenu'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends QueueListAdapter.SongViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is nulled after the first unbind, so a repeat call fails here instead of
      // dereferencing null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * This clears the fields. unbind() runs it once and then drops the target.
     */
    protected void unbind(T target) {
      target.songName = null;
      target.artistName = null;
      target.albumImage = null;
      target.profPic = null;
      target.queueContextMenu = null;
    }
  }
}
