/*
 * Attaches the tutorial layout's views to the matching fields of a TutorialActivity and later
 * detaches them. bind looks up each view by id in source, casts it to the field's type and stores
 * it on target, then returns an unbinder that holds that target. Calling unbind on the returned
 * object sets the same six fields back to null, and it can do this only once.
 */
package com.bribetor.android.activities.setup;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class TutorialActivity$$ViewBinder<T extends TutorialActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup is required, and the quoted text names the field in the error raised when the id
    // is absent from the layout; rootView needs no cast because the field is a plain View.
    view = (View) finder.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.rootView = view;
    view = (View) finder.findRequiredView(source, R.id.viewPager, "field 'mPager'");
    target.mPager = (ViewPager) finder.castView(view, R.id.viewPager, "field 'mPager'");
    view = (View) finder.findRequiredView(source, R.id.nextButton, "field 'nextButton'");
    target.nextButton = (TextView) finder.castView(view, R.id.nextButton, "field 'nextButton'");
    view = (View) finder.findRequiredView(source, R.id.skipButton, "field 'skipButton'");
    target.skipButton = (TextView) finder.castView(view, R.id.skipButton, "field 'skipButton'");
    view = (View) finder.findRequiredView(source, R.id.indicatorLayout, "field 'indicatorLayout'");
    target.indicatorLayout = (LinearLayout) finder.castView(view, R.id.indicatorLayout, "field 'indicatorLayout'");
    view = (View) finder.findRequiredView(source, R.id.overlay, "field 'overlayLayout'");
    target.overlayLayout = (RelativeLayout) finder.castView(view, R.id.overlay, "field 'overlayLayout'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return an unbinder that also clears their own fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends TutorialActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target after the first unbind makes a second call fail here instead of silently
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls exactly the fields that bind filled, so the activity's views are no longer reachable
     * through them.
     */
    protected void unbind(T target) {
      target.rootView = null;
      target.mPager = null;
      target.nextButton = null;
      target.skipButton = null;
      target.indicatorLayout = null;
      target.overlayLayout = null;
    }
  }
}
