/*
 * Shows a purchase bottom sheet inside the activity's sheet container and moves it in and out with
 * springs. Construction inflates the layout, adds it to the container hidden and registers for
 * global layout. The first layout pass, when sizes are known, unregisters the listener and starts
 * the entrance. The sheet starts below the container and springs up; then the primary button's
 * elevation rises, and 400 ms later the secondary button's. destroyAndWaitForAnimation springs the
 * sheet back down and detaches it once the spring ends.
 */
package app.launcher

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.awaitEnd
import dralalio.launcher.util.configureSpring
import dralalio.launcher.util.doOnApplyWindowInsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base class for the purchase bottom sheet.
 */
abstract class PurchaseSheet(
    val activity: PurchaseProActivity,
    @LayoutRes layoutRes: Int = R.layout.purchase_sheet_default
) : ViewTreeObserver.OnGlobalLayoutListener, FavoritesLayoutCalculator.LayoutListener {

    abstract fun bindContent()

    override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {
        TODO("not implemented")
    }

    private val container: ViewGroup = activity.sheetContainer

    /**
     * Inflated without attaching so the container's layout params apply; init adds it to the
     * container explicitly.
     */
    protected val sheetView: ViewGroup =
        activity.layoutInflater.inflate(layoutRes, container, false) as ViewGroup

    /**
     * Purchase title
     */
    protected val titleView: TextView = sheetView.findViewById(R.id.title_text_view)

    /**
     * Main button text view
     */
    protected val primaryButton: TextView = sheetView.findViewById(R.id.button_primary)

    /**
     * Secondary button text view
     */
    protected val secondaryButton: TextView = sheetView.findViewById(R.id.button_secondary)

    /**
     * Resolved on first access rather than at construction, unlike the title and button views.
     */
    protected val progressText: TextView by lazy {
        sheetView.findViewById<TextView>(R.id.progress_text)
    }

    protected val progressCircle: View by lazy {
        sheetView.findViewById<View>(R.id.progress_circle)
    }

    /**
     * Spring animation that controls the y position of the root view
     */
    private val springAnimation = SpringAnimation(sheetView, DynamicAnimation.TRANSLATION_Y)

    /**
     * The sheet stays invisible until onGlobalLayout, so it never shows at its laid-out position
     * before the entrance moves it below the container.
     */
    init {
        springAnimation.configureSpring(150f)
        container.addView(sheetView)
        sheetView.visibility = View.INVISIBLE
        sheetView.viewTreeObserver.addOnGlobalLayoutListener(this)

        // Apply system inset
        sheetView.doOnApplyWindowInsets(InsetsPaddingApplier)
    }

    /**
     * Targets the container height, which moves the sheet fully below the visible area; used for
     * the exit animation.
     */
    private fun updateSpringPosition() {
        springAnimation.animateToFinalPosition(container.height.toFloat())
    }

    /**
     * Springs the given [button] up to the purchase button elevation
     */
    private fun startEntrance(button: View) {
        val distance: Float = activity.resources.getDimension(R.dimen.elevation_purchase_button)
        // Starts from zero elevation; the low stiffness and a damping ratio below 1 give a slow
        // rise with a slight overshoot.
        val dynamicAnimation = SpringAnimation(button, DynamicAnimation.TRANSLATION_Z, 0f)
        val springForce = SpringForce(0f)
        springForce.setStiffness(50f)
        springForce.setDampingRatio(.75f)
        dynamicAnimation.setSpring(springForce)
        dynamicAnimation.animateToFinalPosition(distance)
    }

    /**
     * Animate this sheet into the view
     */
    private fun animateIn() {
        activity.launch {
            sheetView.y = container.height.toFloat() // Place the sheet below
            sheetView.visibility = View.VISIBLE
            // Example: a 2000 px container and a 600 px sheet give a target of 1400, leaving the
            // sheet flush with the bottom when its layout top is zero.
            springAnimation.animateToFinalPosition((container.height - sheetView.height).toFloat())
            awaitEnd(springAnimation)

            // The buttons are raised once the sheet has settled
            startEntrance(primaryButton)

            delay(400L)
            startEntrance(secondaryButton)
        }
    }

    /**
     * Animate this purchase sheet out of the view and delete it.
     */
    suspend fun destroyAndWaitForAnimation() {
        // The view is removed only after the spring ends; removing it earlier would cut the exit
        // animation short.
        updateSpringPosition()
        awaitEnd(springAnimation)
        container.removeView(sheetView)
    }

    override fun onGlobalLayout() {
        // Global layout fires on every layout pass, so the listener is removed first and the
        // entrance runs only once.
        sheetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        animateIn()
    }

    private object InsetsPaddingApplier : (View, WindowInsets, Rect, Rect) -> Unit {
        override fun invoke(
            view: View, insets: WindowInsets, contentPadding: Rect,
            initialContentPadding: Rect
        ) {
            applyBottomInset(view, insets, contentPadding, initialContentPadding)
        }

        private fun applyBottomInset(
            view: View, insets: WindowInsets, contentPadding: Rect,
            initialContentPadding: Rect
        ) {
            val bottomInset = insets.systemWindowInsetBottom
            // Bottom padding comes from contentPadding plus the inset rather than from the current
            // padding, e.g. 16 + 48 gives 64.
            view.setPadding(
                view.paddingLeft, view.paddingTop, view.paddingRight,
                contentPadding.bottom + bottomInset
            )
        }
    }

    companion object

}
