/*
 * Produces a size-by-size circular image. The source is scaled to a square, painted through a
 * clamped shader as a filled circle, and outlined in white when border is set. The source and the
 * scaled copy are both recycled.
 */
package com.bribetor.android.core.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to a circle of the given diameter, with a white ring around it when border is
 * set.
 */
public class CircularTransformation implements Transformation {
    private final int size;
    private final boolean border;

    public CircularTransformation(int size, boolean border) {
        this.size = size;
        this.border = border;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A non-square source is stretched to fill the square, not cropped.
        Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(output);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        if (border) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(Color.WHITE);
            // Example: size 56 gives a stroke 2 wide drawn at radius 27. The ring spans radii 26
            // to 28, so it stays inside the bitmap.
            ring.setStrokeWidth(size / 28f);
            canvas.drawCircle(r, r, r - ring.getStrokeWidth() / 2, ring);
        }
        // createScaledBitmap can return the source itself when its size already matches, so the
        // copy is recycled only if it is a different bitmap.
        if (scaled != source) {
            scaled.recycle();
        }
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Size and border are both in the key, so each variant gets its own cache entry.
        return "circle(" + size + "," + border + ")";
    }
}
