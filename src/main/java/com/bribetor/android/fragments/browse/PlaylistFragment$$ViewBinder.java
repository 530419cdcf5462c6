/*
 * Binds the song list and the loading and error layouts of a PlaylistFragment from its root view.
 * It returns an Unbinder that clears those three fields again and throws if it is used twice.
 */
package com.bribetor.android.fragments.browse;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;
import com.bribetor.android.views.NotifyingParallaxListView;

public class PlaylistFragment$$ViewBinder<T extends PlaylistFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    Unbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.songListView, "field 'songListView'");
    // Only the list needs a cast. The loading and error layouts are stored as plain Views.
    target.songListView = finder.castView(view, R.id.songListView, "field 'songListView'");
    view = finder.findRequiredView(source, R.id.playlistLoadingLayout, "field 'playlistLoadingLayout'");
    target.playlistLoadingLayout = view;
    view = finder.findRequiredView(source, R.id.playlistErrorLayout, "field 'playlistErrorLayout'");
    target.playlistErrorLayout = view;
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends PlaylistFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first call, so a repeat call throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.songListView = null;
      target.playlistLoadingLayout = null;
      target.playlistErrorLayout = null;
    }
  }
}
