package com.bribetor.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.nirhart.parallaxscroll.views.ParallaxListView;

/**
 * A parallax list view that passes each scroll change on to one listener. The list reports item
 * scrolling with zero offsets, so the listener reads the positions from the list itself.
 */
public class NotifyingParallaxListView extends ParallaxListView {

    public interface OnScrollChangedListener {
        void onScrollChanged(NotifyingParallaxListView who, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener listener;

    public NotifyingParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The list calls this from its constructor already, before a listener can be set.
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
