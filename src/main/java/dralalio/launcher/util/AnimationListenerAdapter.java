package dralalio.launcher.util;

import android.view.animation.Animation;

/**
 * Animation.AnimationListener whose callbacks do nothing until a subclass overrides the ones it
 * needs.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    /**
     * Abstract with no abstract method, so it is used only through subclasses.
     */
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
