/*
 * Binds the song list layout and card fields of the fragment to views found by id, then returns an
 * unbinder that clears them. castView converts each found view to the field's type before it is
 * assigned. unbind nulls both fields once; after that the stored target is null, so any repeat
 * call throws IllegalStateException.
 */
package com.bribetor.android.fragments.search;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class MoreSongsFragment$$ViewBinder<T extends MoreSongsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    Unbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.song_list_layout, "field 'songsListLayout'");
    target.songsListLayout = finder.castView(view, R.id.song_list_layout, "field 'songsListLayout'");
    view = finder.findRequiredView(source, R.id.songs_card, "field 'songsCard'");
    target.songsCard = finder.castView(view, R.id.songs_card, "field 'songsCard'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends MoreSongsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the fields in the same order bind set them; a subclass can override this to clear
     * more.
     */
    protected void unbind(T target) {
      target.songsListLayout = null;
      target.songsCard = null;
    }
  }
}
