/*
 * Builds one-step animation chains that play the slide-in or slide-out animation on a given view
 * and tell the supplied listener when the chain ends. Subclasses call one of them when showing or
 * dismissing their panel.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

/**
 * Base for panels that slide in when opened and slide out when closed (car mode, share).
 */
public abstract class AnimatedOpenActivity extends BaseAdActivity {

    /**
     * The animation is loaded anew on every call, so each chain holds its own instance.
     */
    protected AnimationsChain getSlidingOpenAnimationChain(View target, AnimationEndAdapter listener) {
        return new AnimationsChain(listener).add(target, AnimationUtils.loadAnimation(this, R.anim.slidingshow));
    }

    protected AnimationsChain getSlidingCloseAnimationChain(View target, AnimationEndAdapter listener) {
        return new AnimationsChain(listener).add(target, AnimationUtils.loadAnimation(this, R.anim.slidingclose));
    }
}
