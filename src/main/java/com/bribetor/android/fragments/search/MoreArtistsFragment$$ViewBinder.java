/*
 * Binds the fragment's artist grid and scroll view fields to views found by id in the source, and
 * returns an unbinder that clears them later. bind looks up each view and casts it to the field's
 * type. The unbinder holds the target until unbind, which nulls both fields and then its own
 * reference, so a second unbind call throws.
 */
package com.bribetor.android.fragments.search;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class MoreArtistsFragment$$ViewBinder<T extends MoreArtistsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    Unbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.search_artists_grid, "field 'searchArtistsGrid'");
    target.searchArtistsGrid = finder.castView(view, R.id.search_artists_grid, "field 'searchArtistsGrid'");
    view = finder.findRequiredView(source, R.id.main_scroll_view, "field 'mainScrollView'");
    target.mainScrollView = finder.castView(view, R.id.main_scroll_view, "field 'mainScrollView'");
    return unbinder;
  }

  /**
   * Protected, so a subclass binder can return its own InnerUnbinder subclass that clears more
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends MoreArtistsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.searchArtistsGrid = null;
      target.mainScrollView = null;
    }
  }
}
