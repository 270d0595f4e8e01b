/*
 * Turns the end of a Lottie animation into a coroutine resume.
 */
package dralalio.launcher.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Suspends until the running animation ends or is cancelled; returns at once when nothing runs.
 */
suspend fun LottieAnimationView.awaitAnimation() {
    if (!isAnimating) return
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Removing itself keeps later runs of the view from calling this listener again.
                removeAnimatorListener(this)
                if (cont.isActive) cont.resume(Unit)
            }

            // A cancelled animation also ends the wait.
            override fun onAnimationCancel(animation: Animator) = onAnimationEnd(animation)
        }
        addAnimatorListener(listener)
        // If the coroutine is cancelled first, the listener is removed so the view does not keep
        // it.
        cont.invokeOnCancellation { removeAnimatorListener(listener) }
    }
}
