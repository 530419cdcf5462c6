/*
 * Connects a SpotifyLoginActivity to its layout. bind looks up four required views and stores them
 * in the activity's fields. It then wires the Facebook and login buttons to the activity's click
 * methods. The returned InnerUnbinder keeps both button views so unbind can detach their listeners
 * and null the fields, after which it cannot be used again.
 */
package com.bribetor.android.activities.login;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.bribetor.android.R;

public class SpotifyLoginActivity$$ViewBinder<T extends SpotifyLoginActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // Created first so that the button views found below can be recorded on it for later
    // unbinding.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.username_wrapper, "field 'usernameWrapper'");
    target.usernameWrapper = finder.castView(view, R.id.username_wrapper, "field 'usernameWrapper'");
    view = finder.findRequiredView(source, R.id.password_wrapper, "field 'passwordWrapper'");
    target.passwordWrapper = finder.castView(view, R.id.password_wrapper, "field 'passwordWrapper'");
    view = finder.findRequiredView(source, R.id.login_user, "field 'userField'");
    target.userField = finder.castView(view, R.id.login_user, "field 'userField'");
    view = finder.findRequiredView(source, R.id.login_password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.login_password, "field 'passwordField'");
    view = finder.findRequiredView(source, R.id.facebook_login, "method 'onFacebookLoginClick'");
    // Kept because the activity has no field for this button, and unbind needs the view to remove
    // its listener.
    unbinder.facebookLoginView = view;
    // Butter Knife's debouncing listener drops repeated clicks that arrive in quick succession, so
    // one tap cannot start two logins.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFacebookLoginClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.login_button, "method 'onLoginClick'");
    unbinder.loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLoginClick(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SpotifyLoginActivity> implements Unbinder {
    View facebookLoginView;

    View loginButtonView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because target is set to null after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Protected so that a subclass unbinder can clear extra bindings. Here it nulls the four view
     * fields and detaches both click listeners.
     */
    protected void unbind(T target) {
      target.usernameWrapper = null;
      target.passwordWrapper = null;
      target.userField = null;
      target.passwordField = null;

      facebookLoginView.setOnClickListener(null);

      loginButtonView.setOnClickListener(null);

    }
  }
}
