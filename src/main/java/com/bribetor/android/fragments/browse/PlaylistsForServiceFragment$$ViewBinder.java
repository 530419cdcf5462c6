/*
 * Looks up seven views by id in the source view and stores each one in a field of the fragment,
 * casting to GridView, the custom refresh layout, TextView or ImageView where the field's type is
 * narrower than View. The unbinder it returns later sets those same seven fields back to null, and
 * it can be used only once. Bind must run before the fragment reads any of these fields.
 */
package com.bribetor.android.fragments.browse;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;
import com.bribetor.android.views.QCastSwipeRefreshLayout;

public class PlaylistsForServiceFragment$$ViewBinder<T extends PlaylistsForServiceFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The required lookup fails the bind when the id is absent instead of leaving the field null;
    // the quoted field name only labels that failure message.
    view = finder.findRequiredView(source, R.id.playlsits_grid_view, "field 'playlistsGridView'");
    target.playlistsGridView = finder.<GridView>castView(view, R.id.playlsits_grid_view, "field 'playlistsGridView'");
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'qCastSwipeRefreshLayout'");
    target.qCastSwipeRefreshLayout = finder.<QCastSwipeRefreshLayout>castView(view, R.id.swipeRefreshLayout, "field 'qCastSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.playlistLoadingLayout, "field 'playlistLoadingLayout'");
    // The loading and no-playlists layouts are declared as plain View, so they are stored without
    // a cast.
    target.playlistLoadingLayout = view;
    view = finder.findRequiredView(source, R.id.no_playlists_layout, "field 'noPlaylistsLayout'");
    target.noPlaylistsLayout = view;
    view = finder.findRequiredView(source, R.id.playlist_results_text, "field 'playlistResultsText'");
    target.playlistResultsText = finder.<TextView>castView(view, R.id.playlist_results_text, "field 'playlistResultsText'");
    view = finder.findRequiredView(source, R.id.noPlaylistsImage, "field 'noPlaylistsImage'");
    target.noPlaylistsImage = finder.<ImageView>castView(view, R.id.noPlaylistsImage, "field 'noPlaylistsImage'");
    view = finder.findRequiredView(source, R.id.playlistsErrorImage, "field 'playlistsErrorImage'");
    target.playlistsErrorImage = finder.<ImageView>castView(view, R.id.playlistsErrorImage, "field 'playlistsErrorImage'");
    return unbinder;
  }

  /**
   * Being protected lets a subclass binder return its own unbinder, which can clear more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends PlaylistsForServiceFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is cleared after the first call, so any second call throws here instead of
      // silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Overrides must still clear these seven fields so that the fragment keeps no reference to
     * views from a destroyed layout.
     */
    protected void unbind(T target) {
      target.playlistsGridView = null;
      target.qCastSwipeRefreshLayout = null;
      target.playlistLoadingLayout = null;
      target.noPlaylistsLayout = null;
      target.playlistResultsText = null;
      target.noPlaylistsImage = null;
      target.playlistsErrorImage = null;
    }
  }
}
