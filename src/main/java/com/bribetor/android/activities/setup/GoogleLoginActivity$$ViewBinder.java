/*
 * Binds and unbinds GoogleLoginActivity's account list. bind finds the required
 * google_accounts_list view in source, casts it to ListView and stores it in accountsList. unbind
 * clears that field back to null.
 */
package com.bribetor.android.activities.setup;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.bribetor.android.R;

public class GoogleLoginActivity$$ViewBinder<T extends GoogleLoginActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.google_accounts_list, "field 'accountsList'");
        target.accountsList = (ListView) finder.castView(view, R.id.google_accounts_list, "field 'accountsList'");
    }

    @Override
    public void unbind(T target) {
        target.accountsList = null;
    }
}
