/*
 * Connects NewPartyActivity's annotated view fields and its create-button click to the inflated
 * layout, and returns an Unbinder that undoes this. bind looks up each required id, casts the view
 * into the matching field, and routes button clicks to createParty through a debouncing listener.
 * The unbinder keeps the button so its listener can be cleared later.
 */
package com.bribetor.android.activities.setup;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class NewPartyActivity$$ViewBinder<T extends com.bribetor.android.activities.setup.NewPartyActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field or method in the error raised when a required view is
    // missing from the layout.
    view = finder.findRequiredView(source, R.id.map_image, "field 'mapImage'");
    target.mapImage = (ImageView) finder.castView(view, R.id.map_image, "field 'mapImage'");
    view = finder.findRequiredView(source, R.id.partyName, "field 'partyName'");
    target.partyName = (EditText) finder.castView(view, R.id.partyName, "field 'partyName'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.track_location, "field 'trackLocation'");
    target.trackLocation = (Switch) finder.castView(view, R.id.track_location, "field 'trackLocation'");
    view = finder.findRequiredView(source, R.id.createPartyButton, "method 'createParty'");
    unbinder.createPartyButton = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap does not call
    // createParty twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createParty(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.bribetor.android.activities.setup.NewPartyActivity> implements Unbinder {
    private T target;

    /**
     * Kept only so that unbind can remove the click listener, because the button is not a field of
     * the activity.
     */
    View createPartyButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call throws instead of clearing the
      // bindings again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      // Clears every bound field and detaches the button listener, so the activity no longer
      // points to any view.
      target.mapImage = null;
      target.partyName = null;
      target.progressBar = null;
      target.trackLocation = null;
      createPartyButton.setOnClickListener(null);
    }
  }
}
