/*
 * Builds a same-sized ARGB copy of the image by painting it through a shader: first as a rounded
 * rectangle, then as a plain rectangle over the lower half. squareTopRight lets subclasses square
 * one top corner too. The source is recycled.
 */
package com.bribetor.android.core.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the top corners of an image by the given radius, for the top of a card.
 */
public class RoundedTransformationTop implements Transformation {
    protected final int radius;

    public RoundedTransformationTop(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(output);
        // Example: w 200, h 100, radius 16 rounds all four corners, and the rectangle from y 50
        // then repaints both bottom ones square. This needs radius no more than h/2.
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        // square off the corners that stay sharp
        canvas.drawRect(0, h / 2f, w, h, paint);
        squareTopRight(canvas, w, paint);
        source.recycle();
        return output;
    }

    /**
     * Drawn last; empty here, so both top corners stay round.
     */
    protected void squareTopRight(Canvas canvas, int w, Paint paint) {
    }

    @Override
    public String key() {
        // The class name is in the key, so subclasses with the same radius are cached apart.
        return getClass().getSimpleName() + "(" + radius + ")";
    }
}
