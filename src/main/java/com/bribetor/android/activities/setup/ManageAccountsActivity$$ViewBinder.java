/*
 * Binds ManageAccountsActivity's views: it finds serviceListLayout and check_fab in the source,
 * casts them into the target's fields, and gives the button a debouncing click listener that calls
 * onDoneClick. bind returns an InnerUnbinder that keeps the button view, so unbinding can clear
 * that listener and null both fields.
 */
package com.bribetor.android.activities.setup;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class ManageAccountsActivity$$ViewBinder<T extends ManageAccountsActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.serviceListLayout, "field 'serviceListLayout'");
    target.serviceListLayout = finder.castView(view, R.id.serviceListLayout, "field 'serviceListLayout'");
    view = finder.findRequiredView(source, R.id.check_fab, "field 'checkFab' and method 'onDoneClick'");
    target.checkFab = finder.castView(view, R.id.check_fab, "field 'checkFab'");
    unbinder.checkFabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDoneClick(p0);
      }
    });
    return unbinder;
  }

  /**
   * Can be overridden to supply a subclassed unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Simple unbinding.
   */
  protected static class InnerUnbinder<T extends ManageAccountsActivity> implements Unbinder {
    private T target;

    /**
     * Kept separately so unbind can remove the click listener even though target.checkFab is
     * nulled.
     */
    View checkFabView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Unbinding works only once; target is nulled afterwards, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.serviceListLayout = null;
      checkFabView.setOnClickListener(null);
      target.checkFab = null;
    }
  }
}
