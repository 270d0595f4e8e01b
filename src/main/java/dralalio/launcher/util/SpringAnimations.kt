package dralalio.launcher.util

import android.graphics.Rect
import android.view.View
import android.view.WindowInsets
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until the spring animation ends; returns at once when it isn't running. */
suspend fun awaitEnd(animation: SpringAnimation) {
    // Checked first, because an idle animation sends no end event and waiting would never finish.
    if (!animation.isRunning) return
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(a: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
                // Removed in the callback so it never fires for a later run.
                animation.removeEndListener(this)
                if (cont.isActive) cont.resume(Unit)
            }
        }
        animation.addEndListener(listener)
        // Coroutine cancellation drops only the listener; the spring keeps running.
        cont.invokeOnCancellation { animation.removeEndListener(listener) }
    }
}

/** Gives the animation a spring of the given stiffness that settles without bouncing. */
fun SpringAnimation.configureSpring(stiffness: Float) {
    // With no bounce, the value settles at its end position without overshooting.
    spring = SpringForce().setStiffness(stiffness).setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
}

/**
 * Runs [block] with each window inset pass: the view, the insets, a copy of the view's initial
 * padding to adjust and the initial padding itself.
 */
fun View.doOnApplyWindowInsets(block: (View, WindowInsets, Rect, Rect) -> Unit) {
    // Captured once, so each inset pass starts from the layout's padding, not from padding an
    // earlier pass added.
    val initial = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    setOnApplyWindowInsetsListener { view, insets ->
        block(view, insets, Rect(initial), initial)
        // Insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Asks for a pass now, in case insets were dispatched before the listener was set.
    requestApplyInsets()
}

object ViewAnimations {
    /** The view's bounds on screen, which a started activity may grow out of. */
    fun getSourceBounds(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Screen coordinates include the status bar; the size is the view's unscaled width and
        // height.
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /** Fades the view in from transparent and suspends until it is fully visible. */
    suspend fun fadeIn(view: View) {
        // Starts fully transparent, whatever the alpha was before.
        view.alpha = 0f
        suspendCancellableCoroutine<Unit> { cont ->
            AppDispatchers.fadeIn(view).withEndAction { if (cont.isActive) cont.resume(Unit) }.start()
            // Cancelling stops every running property animation of the view, not just the fade.
            cont.invokeOnCancellation { view.animate().cancel() }
        }
    }
}

/** Runs [block] on the theme's values of [attrs]; the typed array is recycled afterwards. */
fun android.content.Context.withStyledAttributes(attrs: IntArray, block: android.content.res.TypedArray.() -> Unit) =
    withStyledAttributes(this, attrs) { it.block() }
