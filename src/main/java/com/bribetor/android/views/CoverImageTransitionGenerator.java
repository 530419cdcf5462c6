/*
 * Generates Ken Burns pans that move up and down a cover image, each lasting 16 seconds with an
 * accelerate-decelerate curve. The first pan starts at the middle band, the second and third
 * quarters of the height. After that, each pan starts where the previous one ended and heads for
 * the opposite half. generateNextTransition keeps the last transition and drawable bounds between
 * calls, and restarts from the middle band when those bounds change.
 */
package com.bribetor.android.views;

import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.flaviofaria.kenburnsview.Transition;
import com.flaviofaria.kenburnsview.TransitionGenerator;

public class CoverImageTransitionGenerator implements TransitionGenerator {

    private static final int DEFAULT_TRANSITION_DURATION = 16000;
    private AccelerateDecelerateInterpolator mDefaultInterpolator;
    /**
     * Remembered between calls so the next pan can start at this one's end rectangle; null until
     * the first call.
     */
    private Transition mLastTransition;
    private RectF mLastDrawableBounds;

    public CoverImageTransitionGenerator() {
        mDefaultInterpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    public Transition generateNextTransition(RectF drawableBounds, RectF viewport) {
        boolean initialRectChanged, generateInitialRect, isLastTransitionNull;
        RectF srcRect;
        RectF dstRect;

        // The next pan starts at the last end rectangle unless this is the first call, the
        // drawable bounds changed, or the last end rectangle no longer has the aspect ratio of a
        // band of this drawable, in which case it restarts from the middle band.
        isLastTransitionNull = (mLastTransition == null);
        initialRectChanged = (!isLastTransitionNull
                && (!drawableBounds.equals(mLastDrawableBounds)
                || !haveSameAspectRatio(mLastTransition.getDestinyRect(), generateInitialRect(drawableBounds, viewport))));
        generateInitialRect = (isLastTransitionNull || initialRectChanged);
        if (!generateInitialRect) {
            srcRect = mLastTransition.getDestinyRect();
        } else {
            srcRect = generateInitialRect(drawableBounds, viewport);
        }

        dstRect = generateNextRect(srcRect, drawableBounds, viewport);
        mLastTransition = new Transition(srcRect, dstRect, DEFAULT_TRANSITION_DURATION, mDefaultInterpolator);
        mLastDrawableBounds = new RectF(drawableBounds);

        return mLastTransition;
    }

    public RectF generateInitialRect(RectF drawableBounds, RectF viewport) {
        RectF initialRect;
        // Full width, from a quarter to three quarters of the height; for a 400 by 800 drawable
        // this is (0, 200, 400, 600). The viewport argument is not used.
        initialRect = new RectF(0, drawableBounds.height() / 4, drawableBounds.width(), drawableBounds.height() * 3 / 4);
        return  initialRect;
    }

    public RectF generateNextRect(RectF srcRect, RectF drawableBounds, RectF viewport) {
        RectF dstRect;
        // A source with a nonzero top (the middle band or the bottom half) pans to the top half,
        // and the top half pans to the bottom half, so the pans alternate up and down.
        if(srcRect.top != 0) {
            dstRect = new RectF(0, 0, drawableBounds.width(), drawableBounds.height() / 2);
        } else {
            dstRect = new RectF(0, drawableBounds.height() / 2, drawableBounds.width(), drawableBounds.height());
        }
        return dstRect;
    }


    public static boolean haveSameAspectRatio(RectF srcRect, RectF dstRect) {
        float srcRectRatio = truncate(getRectRatio(srcRect), 2);
        float dstRectRatio = truncate(getRectRatio(dstRect), 2);

        // Both ratios are first rounded to two decimals. For example, 2.004 and 1.996 both become
        // 2.0 and compare equal.
        return Math.abs(srcRectRatio - dstRectRatio) <= 0.01f;
    }

    public static float truncate(float f, int decimalPlaces) {
        float unit = (float) Math.pow(10, decimalPlaces);
        // Rounds to nearest rather than cutting off digits: with two places, 1.456 becomes 146 /
        // 100 = 1.46.
        return ((float) Math.round(f * unit)) / unit;
    }

    public static float getRectRatio(RectF rect) {
        // Float division, so a zero-height rect gives Infinity or NaN instead of throwing.
        return rect.width() / rect.height();
    }
}
