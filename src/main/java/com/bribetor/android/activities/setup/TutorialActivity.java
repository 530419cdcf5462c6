/*
 * Shows a five-page swipeable tutorial and then hands off to the join-party screen. onCreate binds
 * the views, fades out a covering overlay after a delay, builds the pager and one indicator dot
 * per page, and wires the next and skip buttons. While the user swipes, onPageScrolled blends the
 * root background between per-page colours, lights the current dot and switches the next button to
 * DONE on the last page. The adapter, colors and dots are all indexed by page position, so the
 * page count must match in each of them.
 */
package com.bribetor.android.activities.setup;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bribetor.android.R;

/**
 * Acts as its own page-change listener and page transformer, so pager callbacks land directly in
 * this class.
 */
public class TutorialActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    @BindView(R.id.rootView) View rootView;
    @BindView(R.id.viewPager) ViewPager mPager;
    @BindView(R.id.nextButton) TextView nextButton;
    @BindView(R.id.skipButton) TextView skipButton;
    @BindView(R.id.indicatorLayout) LinearLayout indicatorLayout;
    @BindView(R.id.overlay) RelativeLayout overlayLayout;

    /**
     * Recreated on configuration change, so it must not be cached anywhere else.
     */
    PagerAdapter mPagerAdapter;

    int screenWidth;
    /**
     * Blends two packed ARGB colours by a fraction in onPageScrolled.
     */
    ArgbEvaluator argbEvaluator;
    /**
     * One indicator view per page, sized to the adapter's count.
     */
    View[] dots;
    /**
     * Background colour for each page, in page order; needs at least as many entries as the
     * adapter has pages.
     */
    int[] colors;

    AlphaAnimation fadeOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        ButterKnife.bind(this);

        // From API 19 the status bar is translucent and content draws beneath it, which is why the
        // page images below get a status-bar-height top margin on those versions.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        argbEvaluator = new ArgbEvaluator();

        // The overlay stays fully visible for 1000 ms, then fades to transparent over another 1000
        // ms.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting GONE after the fade removes the overlay from layout so it no longer
                // covers the pager or takes touches.
                overlayLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayLayout.startAnimation(fadeOut);
            }
        }, 1000);

        // Mapping onto screen, 1, 2, 3 ...
        colors = new int[]{
                getResources().getColor(R.color.blue_500),
                getResources().getColor(R.color.green_500),
                getResources().getColor(R.color.yellow_700),
                getResources().getColor(R.color.orange_500),
                getResources().getColor(R.color.pink_500)
        };

        mPagerAdapter = new TutorialPagerAdapter();

        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);
        // The transformer callback is empty, so pages slide with the default motion; false keeps
        // the normal drawing order.
        mPager.setPageTransformer(false, this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page (index 4 with five pages) the button finishes the tutorial
                // instead of advancing.
                if (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) {
                    exitTutorial();
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitTutorial();
            }
        });

        // Created indicators
        dots = new View[mPagerAdapter.getCount()];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new View(this);
            dots[i].setBackgroundResource(R.drawable.dot_dark);
            // Eight density units a side; for example, density 1.5 gives 12 px.
            dots[i].setLayoutParams(new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().density * 8), (int)(getResources().getDisplayMetrics().density * 8)));
            indicatorLayout.addView(dots[i]);
        }
    }

    /**
     * Opens JoinPartyActivity with a fade transition and finishes this activity, so Back from the
     * next screen does not return to the tutorial.
     */
    private void exitTutorial() {

        final Intent joinPartyIntent = new Intent(this, JoinPartyActivity.class);

        startActivity(joinPartyIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();

    }

    class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Five pages, matching the five layouts below and the five entries in colors.
            return 5;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Any position outside 0–4 leaves resId at 0.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.tutorial_1;
                    break;
                case 1:
                    resId = R.layout.tutorial_2;
                    break;
                case 2:
                    resId = R.layout.tutorial_3;
                    break;
                case 3:
                    resId = R.layout.tutorial_4;
                    break;
                case 4:
                    resId = R.layout.tutorial_5;
                    break;
            }

            // Inflated without a parent, so the page's root layout parameters are not applied
            // until the pager adds it.
            View view = inflater.inflate(resId, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.image);

            // Dynamic resizing
            if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().widthPixels);

                if (Build.VERSION.SDK_INT >= 19) {
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                    if (resourceId > 0) {
                        lp.topMargin = getResources().getDimensionPixelSize(resourceId);
                    }
                }
                imageView.setLayoutParams(lp);
            } else if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {

                // Landscape: a square sized to the screen height minus 56 dp; for example height
                // 1080 px at density 3 gives 1080 − 168 = 912 px, and a 72 px status bar then
                // makes it 840 × 840 with a 72 px top margin.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) (getResources().getDisplayMetrics().heightPixels - 56 * getResources().getDisplayMetrics().density),
                        (int) (getResources().getDisplayMetrics().heightPixels - 56 * getResources().getDisplayMetrics().density));

                if (Build.VERSION.SDK_INT >= 19) {
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                    if (resourceId > 0) {
                        lp.topMargin = getResources().getDimensionPixelSize(resourceId);
                        lp.height -= lp.topMargin;
                        lp.width = lp.height;
                    }
                }

                imageView.setLayoutParams(lp);

            }

            ((ViewPager) collection).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {

            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // When the activity handles the rotation itself, the existing page views keep their old
        // sizes, so the adapter and every page are rebuilt to recompute image sizes for the new
        // orientation.
        int currentPage = mPager.getCurrentItem();

        mPagerAdapter = new TutorialPagerAdapter();

        mPager.removeAllViews();
        mPager.setAdapter(mPagerAdapter);
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            mPagerAdapter.instantiateItem(mPager, i);
        }

        // Restores the page shown before the rebuild, then calls onPageScrolled with zero offset
        // to reset the background colour, dots and button labels for it.
        mPager.setCurrentItem(currentPage);

        onPageScrolled(currentPage, 0, 0);

    }

    @Override
    public void transformPage(View page, float position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // All dots are dimmed first so exactly one is bright after this call.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            dots[i].setBackgroundResource(R.drawable.dot_dark);
        }

        // position is the left-hand page and positionOffset the fraction scrolled toward the next
        // one; for example position 1 at offset 0.25 gives a colour one quarter of the way from
        // green_500 to yellow_700.
        if (positionOffset > 0) {
            rootView.setBackgroundColor((Integer)argbEvaluator.evaluate(positionOffset, colors[position], colors[position + 1]));
        } else if (positionOffset < 0) {
            rootView.setBackgroundColor((Integer)argbEvaluator.evaluate(-positionOffset, colors[position], colors[position - 1]));
        } else {
            rootView.setBackgroundColor(colors[position]);
        }

        // The bright dot follows the pager's current item, not the page being scrolled from.
        dots[mPager.getCurrentItem()].setBackgroundResource(R.drawable.dot_bright);

        // On the last page the skip button is hidden and made unclickable, and the next button
        // reads DONE and exits.
        if (position == mPagerAdapter.getCount() - 1) {
            nextButton.setText("DONE");
            skipButton.setVisibility(View.INVISIBLE);
            skipButton.setClickable(false);
        } else {
            nextButton.setText("NEXT");
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setClickable(true);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
