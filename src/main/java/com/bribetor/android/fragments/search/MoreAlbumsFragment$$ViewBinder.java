/*
 * Connects the two views of a MoreAlbumsFragment, the album grid and the scroll view, to its
 * fields by id. Binding fails with the field name if either view is missing or has the wrong type.
 * The returned InnerUnbinder nulls both fields when unbind is called, and throws if unbind is
 * called a second time.
 */
package com.bribetor.android.fragments.search;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class MoreAlbumsFragment$$ViewBinder<T extends MoreAlbumsFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.search_albums_grid, "field 'searchAlbumsGrid'");
    target.searchAlbumsGrid = finder.castView(view, R.id.search_albums_grid, "field 'searchAlbumsGrid'");
    view = finder.findRequiredView(source, R.id.main_scroll_view, "field 'mainScrollView'");
    target.mainScrollView = finder.castView(view, R.id.main_scroll_view, "field 'mainScrollView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends MoreAlbumsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.searchAlbumsGrid = null;
      target.mainScrollView = null;
    }
  }
}
