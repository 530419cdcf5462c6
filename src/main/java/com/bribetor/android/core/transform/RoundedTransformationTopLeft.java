package com.bribetor.android.core.transform;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Rounds only the top-left corner of an image by the given radius.
 */
public class RoundedTransformationTopLeft extends RoundedTransformationTop {

    public RoundedTransformationTopLeft(int radius) {
        super(radius);
    }

    @Override
    protected void squareTopRight(Canvas canvas, int w, Paint paint) {
        canvas.drawRect(w / 2f, 0, w, radius, paint);
    }
}
