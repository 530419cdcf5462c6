/*
 * Draws one dot per adapter page in a horizontal row, brightening the dot of the selected
 * ViewPager page and leaving the others at half opacity. Only the constructor that takes the pager
 * and adapter builds the dots and registers this view as the page listener. onPageSelected needs
 * the dots built by that constructor.
 */
package com.bribetor.android.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bribetor.android.R;

public class PagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    Context mContext;
    ViewPager mViewPager;
    PagerAdapter mPagerAdapter;
    /**
     * One view per page, sized from the adapter count at construction; later changes to the count
     * are not reflected.
     */
    View[] dots;
    int currentPage = 0;

    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, ViewPager viewPager, PagerAdapter adapter) {
        super(context);
        mContext  = context;
        mViewPager = viewPager;
        mPagerAdapter = adapter;

        dots = new View[adapter.getCount()];
        for(int i = 0; i < dots.length; i++) {
            dots[i] = new View(context);
            dots[i].setBackgroundResource(R.drawable.dot_bright);
            // Density is cast to int before multiplying, so at density 1.5 the dot is 12 px rather
            // than 18, and at density 3 it is 36 px.
            final LayoutParams lp = new LayoutParams(12 * (int) mContext.getResources().getDisplayMetrics().density, 12 * (int) mContext.getResources().getDisplayMetrics().density);
            lp.leftMargin = 6 * (int) mContext.getResources().getDisplayMetrics().density;
            lp.rightMargin = lp.leftMargin;
            dots[i].setLayoutParams(lp);
            dots[i].setAlpha(0.5f);
            addView(dots[i]);
        }

        // setOnPageChangeListener replaces any single listener already set on the pager.
        mViewPager.setOnPageChangeListener(this);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Dims the previously selected dot before brightening the new one. currentPage is then
        // updated so the next selection dims this dot.
        dots[currentPage].setAlpha(0.5f);
        dots[position].setAlpha(1);
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
