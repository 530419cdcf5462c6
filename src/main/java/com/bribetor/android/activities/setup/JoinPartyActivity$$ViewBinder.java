/*
 * Connects JoinPartyActivity's view fields and click handlers to the views of its layout, and can
 * undo that connection. bind looks up each required view by id, casts it to the field's type and
 * assigns it to the activity. It then attaches debounced click listeners to the new_party and
 * party_code_button views, which forward to newPartyClick and launchPartyCode. The returned
 * InnerUnbinder keeps those two views so that unbind can null every field and detach both
 * listeners, and it works only once.
 */
package com.bribetor.android.activities.setup;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

/**
 * The fields and methods are assigned and called directly, so the activity must declare them with
 * at least package access.
 */
public class JoinPartyActivity$$ViewBinder<T extends JoinPartyActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted description identifies the field in the error raised when the id is missing from
    // the layout or the view has the wrong type.
    view = (View) finder.findRequiredView(source, R.id.loadingWheel1, "field 'loadingWheel1'");
    target.loadingWheel1 = (ProgressBar) finder.castView(view, R.id.loadingWheel1, "field 'loadingWheel1'");
    view = (View) finder.findRequiredView(source, R.id.loadingWheel2, "field 'loadingWheel2'");
    target.loadingWheel2 = (ProgressBar) finder.castView(view, R.id.loadingWheel2, "field 'loadingWheel2'");
    view = (View) finder.findRequiredView(source, R.id.loadingWheel3, "field 'loadingWheel3'");
    target.loadingWheel3 = (ProgressBar) finder.castView(view, R.id.loadingWheel3, "field 'loadingWheel3'");
    view = (View) finder.findRequiredView(source, R.id.loadingWheel4, "field 'loadingWheel4'");
    target.loadingWheel4 = (ProgressBar) finder.castView(view, R.id.loadingWheel4, "field 'loadingWheel4'");
    view = (View) finder.findRequiredView(source, R.id.parties_list, "field 'partiesList'");
    target.partiesList = (ListView) finder.castView(view, R.id.parties_list, "field 'partiesList'");
    view = (View) finder.findRequiredView(source, R.id.noPartiesNearbyLayout, "field 'noPartiesNearbyLayout'");
    target.noPartiesNearbyLayout = (LinearLayout) finder.castView(view, R.id.noPartiesNearbyLayout, "field 'noPartiesNearbyLayout'");
    view = (View) finder.findRequiredView(source, R.id.locationDisabledLayout, "field 'locationDisabledLayout'");
    target.locationDisabledLayout = (LinearLayout) finder.castView(view, R.id.locationDisabledLayout, "field 'locationDisabledLayout'");
    view = (View) finder.findRequiredView(source, R.id.allow_button, "field 'allowButton'");
    target.allowButton = (Button) finder.castView(view, R.id.allow_button, "field 'allowButton'");
    view = (View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = (View) finder.findRequiredView(source, R.id.new_party, "method 'newPartyClick'");
    // Kept on the unbinder, because after unbind no other reference lets the listener be removed.
    unbinder.newPartyButtonView = view;
    // DebouncingOnClickListener ignores clicks that arrive while an earlier one is still being
    // handled, so a double tap starts only one activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.newPartyClick(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.party_code_button, "method 'launchPartyCode'");
    unbinder.partyCodeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.launchPartyCode(p0);
      }
    });
    return unbinder;
  }

  /**
   * Protected so that a binder for a subclass can return an unbinder that also clears its own
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends JoinPartyActivity> implements Unbinder {
    private T target;

    View newPartyButtonView;

    View partyCodeButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call throws here instead of passing the cleared null target on.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.loadingWheel1 = null;
      target.loadingWheel2 = null;
      target.loadingWheel3 = null;
      target.loadingWheel4 = null;
      target.partiesList = null;
      target.noPartiesNearbyLayout = null;
      target.locationDisabledLayout = null;
      target.allowButton = null;
      target.toolbar = null;

      // Detaching the listeners stops them from calling into a target whose views have already
      // been released.
      newPartyButtonView.setOnClickListener(null);
      partyCodeButtonView.setOnClickListener(null);
    }
  }
}
