/*
 * Lets one outside listener hear each scroll change of a parallax scroll view. The listener gets
 * the view plus its new and old offsets, after the parallax handling in super has run.
 */
package com.bribetor.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

/**
 * A parallax scroll view that passes each scroll change on to one listener.
 */
public class NotifyingParallaxScrollView extends ParallaxScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(NotifyingParallaxScrollView who, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener listener;

    public NotifyingParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, so the parallax effect is applied before the listener sees the change.
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is called with no null check, so it must be set before the first scroll
        // change arrives.
        listener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
