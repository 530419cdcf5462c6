/*
 * Connects PartyCodeActivity's views to the inflated layout: the code entry, its input layout, and
 * the floating button. The button is both a field and, through a debouncing listener, the trigger
 * for partyCodeClick. The returned unbinder keeps its own reference to the button so it can remove
 * that listener, then clears every bound field.
 */
package com.bribetor.android.activities.setup;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class PartyCodeActivity$$ViewBinder<T extends com.bribetor.android.activities.setup.PartyCodeActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // A single lookup serves both the field and the click binding, so the description names both
    // for the error raised if the view is missing.
    view = finder.findRequiredView(source, R.id.partyCodeFAB, "field 'partyCodeFAB' and method 'partyCodeClick'");
    target.partyCodeFAB = (FloatingActionButton) finder.castView(view, R.id.partyCodeFAB, "field 'partyCodeFAB'");
    // Held on the unbinder so unbind removes the listener through its own reference rather than
    // the activity field it is about to null.
    unbinder.partyCodeFAB = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.partyCodeClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.party_code_entry, "field 'partyCodeEntry'");
    target.partyCodeEntry = (EditText) finder.castView(view, R.id.party_code_entry, "field 'partyCodeEntry'");
    view = finder.findRequiredView(source, R.id.party_code_entry_layout, "field 'partyCodeEntryLayout'");
    target.partyCodeEntryLayout = (TextInputLayout) finder.castView(view, R.id.party_code_entry_layout, "field 'partyCodeEntryLayout'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.bribetor.android.activities.setup.PartyCodeActivity> implements Unbinder {
    private T target;

    View partyCodeFAB;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first call, so unbinding twice throws instead of clearing the
      // bindings again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      partyCodeFAB.setOnClickListener(null);
      target.partyCodeFAB = null;
      target.partyCodeEntry = null;
      target.partyCodeEntryLayout = null;
    }
  }
}
