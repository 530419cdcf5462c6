/*
 * Binds and unbinds ServiceSelectionActivity's service container. bind finds the required
 * serviceListLayout view in source, casts it to LinearLayout and stores it in serviceListLayout,
 * where addService later adds the cards. unbind sets that field to null.
 */
package com.bribetor.android.activities.setup;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class ServiceSelectionActivity$$ViewBinder<T extends ServiceSelectionActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.serviceListLayout, "field 'serviceListLayout'");
    target.serviceListLayout = finder.castView(view, R.id.serviceListLayout, "field 'serviceListLayout'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ServiceSelectionActivity> implements Unbinder {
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
      target.serviceListLayout = null;
    }
  }
}
