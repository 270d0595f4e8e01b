package dralalio.launcher.util

import android.animation.Animator
import android.view.View
import android.view.ViewAnimationUtils
import kotlin.math.hypot

object RevealAnimations {
    /**
     * A circle growing from ([centerX], [centerY]) in the view's coordinates until it covers the
     * whole view. The caller sets the duration and starts it.
     */
    fun animateReveal(view: View, centerX: Int, centerY: Int): Animator {
        // Distance to the farthest corner. From (100, 50) in a 400×300 view this is hypot(300,
        // 250), about 390.
        val radius = hypot(
            maxOf(centerX, view.width - centerX).toDouble(),
            maxOf(centerY, view.height - centerY).toDouble()
        ).toFloat()
        // The view must be attached, or createCircularReveal throws.
        return ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0f, radius)
    }

    /** The reveal from ([centerX], [centerY]), or with [reverse] the circle shrinking back to it. */
    fun createRevealAnimator(view: View, centerX: Int, centerY: Int, reverse: Boolean): Animator {
        val radius = hypot(
            maxOf(centerX, view.width - centerX).toDouble(),
            maxOf(centerY, view.height - centerY).toDouble()
        ).toFloat()
        // Reverse runs from the full radius down to 0.
        return if (reverse) ViewAnimationUtils.createCircularReveal(view, centerX, centerY, radius, 0f)
        else animateReveal(view, centerX, centerY)
    }
}
