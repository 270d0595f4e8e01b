/*
 * Base for a layout shown inside the purchase activity's background container: construction
 * inflates and attaches it, onCreateSuspend fades it in before running the create hooks, and
 * onRemove detaches it.
 */
package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import dralalio.launcher.util.ViewAnimations

abstract class PurchaseBackground(val activity: PurchaseProActivity, @LayoutRes layout: Int) {
    protected val container = activity.backgroundContainer
    /**
     * Inflated without attaching, so that init adds it to the container exactly once.
     */
    protected val contentView = activity.layoutInflater.inflate(layout, container, false) as ViewGroup

    init {
        container.addView(contentView)
    }

    suspend fun onCreateSuspend() {
        ViewAnimations.fadeIn(contentView)
        onCreate()
    }

    open suspend fun onCreate() {
        onCreateContent()
    }

    protected open suspend fun onCreateContent() {
    }

    open suspend fun onRemove() {
        container.removeView(contentView)
    }

    open fun onPrepare() {
    }

    open fun onRelease() {
    }
}
