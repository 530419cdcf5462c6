/*
 * Wires the login screen's views to a SpotifyLoginActivity. bind looks each view up by resource ID
 * in the given source, casts it and stores it in the activity's package-visible fields, then
 * attaches click handlers that call onFacebookLoginClick and onLoginClick. unbind clears the
 * stored fields, so bind must run before any of them is read.
 */
package com.bribetor.android.activities.setup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bribetor.android.R;

public class SpotifyLoginActivity$$ViewBinder<T extends SpotifyLoginActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws an exception naming the quoted field or method when an ID is missing
   * from the layout, so the layout must contain all nine of these IDs.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.username_wrapper, "field 'usernameWrapper'");
    target.usernameWrapper = finder.castView(view, R.id.username_wrapper, "field 'usernameWrapper'");
    view = finder.findRequiredView(source, R.id.password_wrapper, "field 'passwordWrapper'");
    target.passwordWrapper = finder.castView(view, R.id.password_wrapper, "field 'passwordWrapper'");
    view = finder.findRequiredView(source, R.id.login_user, "field 'userField'");
    target.userField = finder.castView(view, R.id.login_user, "field 'userField'");
    view = finder.findRequiredView(source, R.id.login_password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.login_password, "field 'passwordField'");
    view = finder.findRequiredView(source, R.id.login_description, "field 'loginDescription'");
    target.loginDescription = finder.castView(view, R.id.login_description, "field 'loginDescription'");
    view = finder.findRequiredView(source, R.id.facebook_login_card, "field 'facebookLoginCard'");
    target.facebookLoginCard = finder.castView(view, R.id.facebook_login_card, "field 'facebookLoginCard'");
    view = finder.findRequiredView(source, R.id.device_password_card, "field 'devicePasswordCard'");
    target.devicePasswordCard = finder.castView(view, R.id.device_password_card, "field 'devicePasswordCard'");
    // The two clickable views are not stored on the activity; only their listeners hold the
    // target. The debouncing listener drops a click that arrives before the previous click has
    // been handled.
    view = finder.findRequiredView(source, R.id.facebook_login, "method 'onFacebookLoginClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFacebookLoginClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.login_button, "method 'onLoginClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLoginClick(p0);
      }
    });
  }

  /**
   * Only the seven stored fields are cleared; the click listeners stay on their views and keep a
   * reference to the target.
   */
  @Override public void unbind(T target) {
    target.usernameWrapper = null;
    target.passwordWrapper = null;
    target.userField = null;
    target.passwordField = null;
    target.loginDescription = null;
    target.facebookLoginCard = null;
    target.devicePasswordCard = null;
  }
}
