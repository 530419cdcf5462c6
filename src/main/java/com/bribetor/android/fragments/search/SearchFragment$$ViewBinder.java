/*
 * Fills the search fragment's view fields by looking up each id in the inflated root and casting
 * it to the field's type, then wires the tutorial dismiss text to the fragment's click handler and
 * reads the item-count integer resource. The returned InnerUnbinder keeps the fragment and the
 * clicked view, so a later unbind can null every field and drop the listener. bind must run before
 * the fragment touches any of these fields, and unbind may run only once per bind.
 */
package com.bribetor.android.fragments.search;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class SearchFragment$$ViewBinder<T extends com.bribetor.android.fragments.search.SearchFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is made first so the click-wired view can be stored on it as it is found, ready
    // for listener removal at unbind time.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup uses the required form, so a layout lacking any of these ids fails here; the
    // quoted text names the field in that failure.
    view = finder.findRequiredView(source, R.id.search_songs, "field 'searchSongs'");
    // castView takes its target type from the field being assigned, so a layout view of a
    // different class than the field declares fails at this point rather than later in the
    // fragment.
    target.searchSongs = finder.castView(view, R.id.search_songs, "field 'searchSongs'");
    view = finder.findRequiredView(source, R.id.songs_card, "field 'songsCard'");
    target.songsCard = finder.castView(view, R.id.songs_card, "field 'songsCard'");
    view = finder.findRequiredView(source, R.id.songs_header_card, "field 'songsHeaderCard'");
    target.songsHeaderCard = finder.castView(view, R.id.songs_header_card, "field 'songsHeaderCard'");
    view = finder.findRequiredView(source, R.id.albums_header_card, "field 'albumsHeaderCard'");
    target.albumsHeaderCard = finder.castView(view, R.id.albums_header_card, "field 'albumsHeaderCard'");
    view = finder.findRequiredView(source, R.id.artists_header_card, "field 'artistsHeaderCard'");
    target.artistsHeaderCard = finder.castView(view, R.id.artists_header_card, "field 'artistsHeaderCard'");
    view = finder.findRequiredView(source, R.id.search_artists, "field 'searchArtists'");
    target.searchArtists = finder.castView(view, R.id.search_artists, "field 'searchArtists'");
    view = finder.findRequiredView(source, R.id.search_albums, "field 'searchAlbums'");
    target.searchAlbums = finder.castView(view, R.id.search_albums, "field 'searchAlbums'");
    view = finder.findRequiredView(source, R.id.search_songs_list, "field 'searchSongsList'");
    target.searchSongsList = finder.castView(view, R.id.search_songs_list, "field 'searchSongsList'");
    view = finder.findRequiredView(source, R.id.songs_more_button, "field 'songsMoreButton'");
    target.songsMoreButton = finder.castView(view, R.id.songs_more_button, "field 'songsMoreButton'");
    view = finder.findRequiredView(source, R.id.artists_more_button, "field 'artistsMoreButton'");
    target.artistsMoreButton = finder.castView(view, R.id.artists_more_button, "field 'artistsMoreButton'");
    view = finder.findRequiredView(source, R.id.albums_more_button, "field 'albumsMoreButton'");
    target.albumsMoreButton = finder.castView(view, R.id.albums_more_button, "field 'albumsMoreButton'");
    view = finder.findRequiredView(source, R.id.searchLoadingLayout, "field 'loadingLayout'");
    target.loadingLayout = finder.castView(view, R.id.searchLoadingLayout, "field 'loadingLayout'");
    view = finder.findRequiredView(source, R.id.main_scroll_view, "field 'mainScrollView'");
    target.mainScrollView = finder.castView(view, R.id.main_scroll_view, "field 'mainScrollView'");
    view = finder.findRequiredView(source, R.id.search_results_text, "field 'searchResultText'");
    target.searchResultText = finder.castView(view, R.id.search_results_text, "field 'searchResultText'");
    view = finder.findRequiredView(source, R.id.no_results_layout, "field 'noResultsLayout'");
    target.noResultsLayout = finder.castView(view, R.id.no_results_layout, "field 'noResultsLayout'");
    view = finder.findRequiredView(source, R.id.search_artists_grid, "field 'searchArtistsGrid'");
    target.searchArtistsGrid = finder.castView(view, R.id.search_artists_grid, "field 'searchArtistsGrid'");
    view = finder.findRequiredView(source, R.id.search_albums_grid, "field 'searchAlbumsGrid'");
    target.searchAlbumsGrid = finder.castView(view, R.id.search_albums_grid, "field 'searchAlbumsGrid'");
    view = finder.findRequiredView(source, R.id.songsLoadingWheel, "field 'songsLoadingWheel'");
    target.songsLoadingWheel = finder.castView(view, R.id.songsLoadingWheel, "field 'songsLoadingWheel'");
    view = finder.findRequiredView(source, R.id.albumsLoadingWheel, "field 'albumsLoadingWheel'");
    target.albumsLoadingWheel = finder.castView(view, R.id.albumsLoadingWheel, "field 'albumsLoadingWheel'");
    view = finder.findRequiredView(source, R.id.artistsLoadingWheel, "field 'artistsLoadingWheel'");
    target.artistsLoadingWheel = finder.castView(view, R.id.artistsLoadingWheel, "field 'artistsLoadingWheel'");
    view = finder.findRequiredView(source, R.id.results_container, "field 'resultsContainer'");
    target.resultsContainer = finder.castView(view, R.id.results_container, "field 'resultsContainer'");
    // tipCard is declared as a plain View, so the found view is assigned without a cast.
    view = finder.findRequiredView(source, R.id.tip_card, "field 'tipCard'");
    target.tipCard = view;
    // This view is not stored on the fragment; only the unbinder keeps it, solely so its listener
    // can be cleared.
    view = finder.findRequiredView(source, R.id.tutorial_dismiss_text, "method 'tutorialDismissClicked'");
    unbinder.tutorialDismissView = view;
    // The debouncing listener drops rapid repeat taps, so one tap cannot run the dismiss handler
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tutorialDismissClicked(p0);
      }
    });
    // The integer is read through the source's context so it follows that context's resource
    // configuration.
    Context context = finder.getContext(source);
    // This value is a primitive read once here; unbind leaves it untouched.
    target.numSearchItems = context.getResources().getInteger(R.integer.num_search_items);
    return unbinder;
  }

  /**
   * Protected factory so a subclass of this binder can supply its own unbinder type.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.bribetor.android.fragments.search.SearchFragment> implements Unbinder {
    /**
     * Doubles as the bound/unbound marker: non-null until unbind, then set to null.
     */
    private T target;

    /**
     * Package-private so bind can set it directly; unbind dereferences it without a null check.
     */
    View tutorialDismissView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call finds target already null and throws instead of clearing twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Fields are cleared before target is dropped, since the clearing step needs the reference.
      unbind(target);
      target = null;
    }

    /**
     * Every view field assigned in bind is nulled, so the fragment stops holding the old view
     * tree.
     */
    protected void unbind(T target) {
      target.searchSongs = null;
      target.songsCard = null;
      target.songsHeaderCard = null;
      target.albumsHeaderCard = null;
      target.artistsHeaderCard = null;
      target.searchArtists = null;
      target.searchAlbums = null;
      target.searchSongsList = null;
      target.songsMoreButton = null;
      target.artistsMoreButton = null;
      target.albumsMoreButton = null;
      target.loadingLayout = null;
      target.mainScrollView = null;
      target.searchResultText = null;
      target.noResultsLayout = null;
      target.searchArtistsGrid = null;
      target.searchAlbumsGrid = null;
      target.songsLoadingWheel = null;
      target.albumsLoadingWheel = null;
      target.artistsLoadingWheel = null;
      target.resultsContainer = null;
      target.tipCard = null;

      // The anonymous listener captured the fragment, so removing it also breaks the view's
      // reference back to the fragment.
      tutorialDismissView.setOnClickListener(null);
    }
  }
}
