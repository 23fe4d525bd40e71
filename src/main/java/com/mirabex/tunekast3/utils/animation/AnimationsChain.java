/*
 * add appends a target and its animation to two parallel lists that stay index-aligned.
 * startAnimation begins step 0, and each step's listener starts the next step from its
 * onAnimationEnd, so the chain advances through platform callbacks rather than through a loop.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs view animations one after another: each step starts when the previous one ends. The
 * listener hears the start of the first step and the end of the last one. Must be started on the
 * UI thread.
 */
public class AnimationsChain {

    private final List<View> targets = new ArrayList<View>();
    private final List<Animation> animations = new ArrayList<Animation>();
    private final AnimationEndAdapter listener;

    public AnimationsChain(AnimationEndAdapter listener) {
        this.listener = listener;
    }

    public AnimationsChain add(View target, Animation animation) {
        targets.add(target);
        animations.add(animation);
        return this;
    }

    public void startAnimation() {
        if (!animations.isEmpty()) {
            startStep(0);
        }
    }

    private void startStep(final int index) {
        Animation animation = animations.get(index);
        // setAnimationListener replaces any listener already on the animation, so an Animation
        // object shared with other code keeps only this step's listener.
        animation.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (index == 0 && listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list size is read at each end, so steps added while the chain runs are still
                // played.
                if (index + 1 < animations.size()) {
                    startStep(index + 1);
                } else if (listener != null) {
                    // Only the last step's end reaches the outer listener, which is passed that
                    // last animation.
                    listener.onAnimationEnd(animation);
                }
            }
        });
        targets.get(index).startAnimation(animation);
    }
}
