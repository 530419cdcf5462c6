/*
 * Lets a Picasso Target subclass implement only onBitmapLoaded, because the load-failure and
 * pre-load callbacks below do nothing.
 */
package com.bribetor.android.core.listeners;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public abstract class SimpleTarget implements Target {
    @Override
    public abstract void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

    @Override
    public void onBitmapFailed(Drawable drawable) {

    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }
}
