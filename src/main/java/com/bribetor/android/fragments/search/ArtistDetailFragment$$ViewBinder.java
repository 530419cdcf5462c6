/*
 * Connects the views of an ArtistDetailFragment to its fields, and later clears them. bind looks
 * up eleven views by id in the source, casts each to its field's type and stores it on the target.
 * It then returns an InnerUnbinder that holds the target. Calling unbind on that object sets the
 * same eleven fields back to null, and it can be done only once.
 */
package com.bribetor.android.fragments.search;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;
import com.bribetor.android.views.NotifyingParallaxScrollView;

public class ArtistDetailFragment$$ViewBinder<T extends ArtistDetailFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created through createUnbinder so a subclass can return its own
    // InnerUnbinder. It keeps the target until unbind is called.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted field description when an id is missing from the
    // layout, and castView does the same when the view's class does not fit the field. A missing
    // or mistyped view is therefore reported at bind time, by field name.
    view = finder.findRequiredView(source, R.id.main_scroll_view, "field 'notifyingParallaxScrollView'");
    target.notifyingParallaxScrollView = finder.castView(view, R.id.main_scroll_view, "field 'notifyingParallaxScrollView'");
    view = finder.findRequiredView(source, R.id.search_songs_list, "field 'searchSongsList'");
    target.searchSongsList = finder.castView(view, R.id.search_songs_list, "field 'searchSongsList'");
    view = finder.findRequiredView(source, R.id.search_albums_grid, "field 'searchAlbumsGrid'");
    target.searchAlbumsGrid = finder.castView(view, R.id.search_albums_grid, "field 'searchAlbumsGrid'");
    view = finder.findRequiredView(source, R.id.artist_photo, "field 'artistPhoto'");
    target.artistPhoto = finder.castView(view, R.id.artist_photo, "field 'artistPhoto'");
    view = finder.findRequiredView(source, R.id.songs_more_button, "field 'songsMoreButton'");
    target.songsMoreButton = finder.castView(view, R.id.songs_more_button, "field 'songsMoreButton'");
    view = finder.findRequiredView(source, R.id.albums_more_button, "field 'albumsMoreButton'");
    target.albumsMoreButton = finder.castView(view, R.id.albums_more_button, "field 'albumsMoreButton'");
    view = finder.findRequiredView(source, R.id.songsLoadingWheel, "field 'songsLoadingWheel'");
    target.songsLoadingWheel = finder.castView(view, R.id.songsLoadingWheel, "field 'songsLoadingWheel'");
    view = finder.findRequiredView(source, R.id.albumsLoadingWheel, "field 'albumsLoadingWheel'");
    target.albumsLoadingWheel = finder.castView(view, R.id.albumsLoadingWheel, "field 'albumsLoadingWheel'");
    view = finder.findRequiredView(source, R.id.songs_header_card, "field 'songsHeaderCard'");
    target.songsHeaderCard = finder.castView(view, R.id.songs_header_card, "field 'songsHeaderCard'");
    view = finder.findRequiredView(source, R.id.songs_card, "field 'songsCard'");
    target.songsCard = finder.castView(view, R.id.songs_card, "field 'songsCard'");
    view = finder.findRequiredView(source, R.id.albums_header_card, "field 'albumsHeaderCard'");
    target.albumsHeaderCard = finder.castView(view, R.id.albums_header_card, "field 'albumsHeaderCard'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ArtistDetailFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // After a first unbind the stored target is null, so a second call throws and each binding
      // is released only once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls every field that bind set, so the fragment drops its references to the views. A
     * subclass can override this to clear more, since unbind() calls it with the stored target.
     */
    protected void unbind(T target) {
      target.notifyingParallaxScrollView = null;
      target.searchSongsList = null;
      target.searchAlbumsGrid = null;
      target.artistPhoto = null;
      target.songsMoreButton = null;
      target.albumsMoreButton = null;
      target.songsLoadingWheel = null;
      target.albumsLoadingWheel = null;
      target.songsHeaderCard = null;
      target.songsCard = null;
      target.albumsHeaderCard = null;
    }
  }
}
