/*
 * Implements all three AnimationListener callbacks as no-ops; AnimationsChain takes it as its
 * listener type and subclasses it for each step.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * Empty Animation.AnimationListener, so listeners override only the callbacks they need.
 */
public class AnimationEndAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
