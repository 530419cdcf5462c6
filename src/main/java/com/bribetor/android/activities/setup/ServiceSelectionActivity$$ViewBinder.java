/*
 * Binds and unbinds ServiceSelectionActivity's service container. bind finds the required
 * serviceListLayout view in source, casts it to LinearLayout and stores it in serviceListLayout,
 * where addService later adds the cards. unbind sets that field to null.
 */
package com.bribetor.android.activities.setup;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.bribetor.android.R;

public class ServiceSelectionActivity$$ViewBinder<T extends ServiceSelectionActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.serviceListLayout, "field 'serviceListLayout'");
        target.serviceListLayout = (LinearLayout) finder.castView(view, R.id.serviceListLayout, "field 'serviceListLayout'");
    }

    @Override
    public void unbind(T target) {
        target.serviceListLayout = null;
    }
}
