/*
 * Makes pull-to-refresh depend on the grid with id playlsits_grid_view, so a refresh can only
 * start when that grid cannot scroll further up.
 */
package com.bribetor.android.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.bribetor.android.R;

public class QCastSwipeRefreshLayout extends SwipeRefreshLayout {
    public QCastSwipeRefreshLayout(Context context) {
        super(context);
    }

    public QCastSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        View grid = findViewById(R.id.playlsits_grid_view);
        // Direction -1 tests upward scrolling. The grid must be inside this layout, or
        // findViewById returns null.
        return grid.canScrollVertically(-1);
    }
}
