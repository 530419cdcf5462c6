/*
 * Leaves onAnimationEnd abstract and stubs the other three Animator callbacks, so a subclass
 * supplies only the end handler.
 */
package com.bribetor.android.core.listeners;

import android.animation.Animator;

/**
 * Animator listener that needs only the end callback.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
