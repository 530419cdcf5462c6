/*
 * Looks up each view field of an AlbumDetailFragment in a given source by resource id, casts it to
 * the field's type and stores it on the target, then returns an unbinder that later clears those
 * same fields. bind gets its unbinder from createUnbinder before any lookup, so a subclass can
 * supply its own. unbind may run once per bind, since a second call throws.
 */
package com.bribetor.android.fragments.search;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;
import com.bribetor.android.views.NotifyingParallaxScrollView;

public class AlbumDetailFragment$$ViewBinder<T extends com.bribetor.android.fragments.search.AlbumDetailFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws if the id is absent from the source, and the quoted field text names
    // the field in that error; castView checks the view's type and reports it the same way.
    view = finder.findRequiredView(source, R.id.albumDetailScrollView, "field 'parallaxScrollView'");
    target.parallaxScrollView = (NotifyingParallaxScrollView) finder.castView(view, R.id.albumDetailScrollView, "field 'parallaxScrollView'");
    view = finder.findRequiredView(source, R.id.album_art, "field 'albumArt'");
    target.albumArt = (ImageView) finder.castView(view, R.id.album_art, "field 'albumArt'");
    view = finder.findRequiredView(source, R.id.song_list_layout, "field 'songsListLayout'");
    target.songsListLayout = (LinearLayout) finder.castView(view, R.id.song_list_layout, "field 'songsListLayout'");
    view = finder.findRequiredView(source, R.id.songsLoadingWheel, "field 'songsLoadingWheel'");
    target.songsLoadingWheel = (ProgressBar) finder.castView(view, R.id.songsLoadingWheel, "field 'songsLoadingWheel'");
    view = finder.findRequiredView(source, R.id.songs_card, "field 'songsCard'");
    target.songsCard = (CardView) finder.castView(view, R.id.songs_card, "field 'songsCard'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.bribetor.android.fragments.search.AlbumDetailFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call fails here instead of clearing
      // the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Each field assigned in bind is nulled here so the fragment stops holding views once its
     * layout is gone; a new bound field has to be added in both places.
     */
    protected void unbind(T target) {
      target.parallaxScrollView = null;
      target.albumArt = null;
      target.songsListLayout = null;
      target.songsLoadingWheel = null;
      target.songsCard = null;
    }
  }
}
