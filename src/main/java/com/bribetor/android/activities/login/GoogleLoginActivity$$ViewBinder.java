/*
 * Binds and unbinds GoogleLoginActivity's account list. bind finds the required
 * google_accounts_list view in source, casts it to ListView and stores it in accountsList. unbind
 * clears that field back to null.
 */
package com.bribetor.android.activities.login;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class GoogleLoginActivity$$ViewBinder<T extends GoogleLoginActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.google_accounts_list, "field 'accountsList'");
    target.accountsList = finder.castView(view, R.id.google_accounts_list, "field 'accountsList'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends GoogleLoginActivity> implements Unbinder {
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
      target.accountsList = null;
    }
  }
}
