package dralalio.launcher.util

import android.app.ActivityOptions
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowInsets
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * View animation helpers shared by the dialogs and screens: fades, the dialog enter animation,
 * the show/hide interpolators, window-inset listeners and activity launch options.
 */
object AppDispatchers {
    /**
     * These interpolators keep no state between uses, so one instance of each serves every
     * animation.
     */
    val showInterpolator: Interpolator = DecelerateInterpolator()
    val hideInterpolator: Interpolator = AccelerateInterpolator()

    fun decelerate(): Interpolator = showInterpolator

    fun accelerate(): Interpolator = hideInterpolator

    /** A view's animator preset with the default duration and the show interpolator. */
    fun animate(view: View): ViewPropertyAnimator =
        view.animate().setDuration(250).setInterpolator(showInterpolator)

    fun fadeIn(view: View, duration: Long = 250): ViewPropertyAnimator =
        view.animate().alpha(1f).setDuration(duration).setInterpolator(showInterpolator)

    /**
     * The fade-out defaults to 200 ms against 250 ms for the fade-in, and it accelerates.
     */
    fun fadeOut(view: View, duration: Long = 200): ViewPropertyAnimator =
        view.animate().alpha(0f).setDuration(duration).setInterpolator(hideInterpolator)

    /** Grows a dialog from its preset scale and alpha to full size and opacity. */
    fun enterAnimation(view: View): ViewPropertyAnimator =
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(showInterpolator)

    /**
     * Calls block with the view, the insets and the view's padding and margins as they were
     * before any insets, on every insets dispatch, and requests insets at once.
     */
    fun setInsetsListener(view: View, block: (View, WindowInsets, Rect, Rect) -> Unit) {
        // Captured once, at registration, so each dispatch adds insets to the original values and
        // not to padding a previous dispatch already added.
        val padding = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        val margin = (view.layoutParams as? ViewGroup.MarginLayoutParams)
            ?.let { Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) } ?: Rect()
        view.setOnApplyWindowInsetsListener { v, insets ->
            block(v, insets, padding, margin)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // A detached view gets no insets dispatch, so the request waits for the first attach.
        if (view.isAttachedToWindow) view.requestApplyInsets()
        else view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removed first, so later re-attaches do not request again.
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /** Hides the sheet and runs onHidden once, when it is hidden (at once if it is not laid out). */
    fun hideSheet(behavior: BottomSheetBehavior<*>, onHidden: () -> Unit) {
        val callback = object : BottomSheetBehavior.BottomSheetCallback() {
            // done keeps onHidden to one call when both the state callback and the check below see
            // STATE_HIDDEN.
            var done = false

            fun finish() {
                if (done) return
                done = true
                behavior.removeBottomSheetCallback(this)
                onHidden()
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) finish()
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
        behavior.addBottomSheetCallback(callback)
        // STATE_HIDDEN is only accepted from a hideable sheet.
        behavior.isHideable = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        // If the state already reads hidden right after being set, finish now. Otherwise
        // onStateChanged finishes once the sheet settles.
        if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) callback.finish()
    }

    /** Launch options that fade the new activity in over this context's window. */
    fun makeActivityOptions(context: Context): Bundle? =
        ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
}
