/*
 * Binds PlaybackSelectionActivity's views and click handlers by resource id, and returns an
 * Unbinder that reverses the binding. bind looks up each required view from source and casts it
 * into the matching field. The three clickable views are wrapped in DebouncingOnClickListener
 * instances that forward to the activity's handler methods. Those views are kept on InnerUnbinder
 * so unbind can clear their listeners later. Unbinding works once; after it, target is null and a
 * second call throws.
 */
package com.bribetor.android.activities.setup;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class PlaybackSelectionActivity$$ViewBinder<T extends PlaybackSelectionActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails when the id is absent from the layout. The description string names
    // the field or method in that failure.
    view = finder.findRequiredView(source, R.id.devices_list, "field 'devicesList'");
    target.devicesList = (ListView) finder.castView(view, R.id.devices_list, "field 'devicesList'");
    view = finder.findRequiredView(source, R.id.emptyLoadingLayout, "field 'emptyLoadingLayout'");
    target.emptyLoadingLayout = (LinearLayout) finder.castView(view, R.id.emptyLoadingLayout, "field 'emptyLoadingLayout'");
    view = finder.findRequiredView(source, R.id.wifiDisabledLayout, "field 'wifiDisabledLayout'");
    target.wifiDisabledLayout = (LinearLayout) finder.castView(view, R.id.wifiDisabledLayout, "field 'wifiDisabledLayout'");
    view = finder.findRequiredView(source, R.id.party_url_link, "field 'partyURLLink'");
    target.partyURLLink = (TextView) finder.castView(view, R.id.party_url_link, "field 'partyURLLink'");
    view = finder.findRequiredView(source, R.id.thisDeviceCard, "method 'onDevicePlaybackClick'");
    unbinder.thisDeviceCardView = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap on the card does not
    // start PartyActivity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDevicePlaybackClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.listen_web_layout, "method 'onPartyURLClick'");
    unbinder.listenWebLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPartyURLClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.listenWebShare, "method 'onPartyShareClick'");
    unbinder.listenWebShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPartyShareClick(p0);
      }
    });
    return unbinder;
  }

  /**
   * Overridable factory, so a subclass binder can supply its own unbinder type.
   */
  protected InnerUnbinder<T> createUnbinder(T target
  ) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends PlaybackSelectionActivity> implements Unbinder {
    private T target;

    View thisDeviceCardView;

    View listenWebLayoutView;

    View listenWebShareView;

    protected InnerUnbinder(T target
    ) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target after the first unbind is what makes a repeated call fail here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls the four bound fields and detaches the three click listeners, so the views no longer
     * call into the activity.
     */
    protected void unbind(T target
    ) {
      target.devicesList = null;
      target.emptyLoadingLayout = null;
      target.wifiDisabledLayout = null;
      target.partyURLLink = null;
      thisDeviceCardView.setOnClickListener(null);
      listenWebLayoutView.setOnClickListener(null);
      listenWebShareView.setOnClickListener(null);

    }
  }
}
