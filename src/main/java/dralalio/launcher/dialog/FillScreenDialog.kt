/*
 * Shows a positioned dialog with a looping tutorial animation and a switch that sets the home
 * widget alignment to 1 or 0. Construction inflates the layout, wires listeners and sets the
 * switch from the widget's resize mode. The first global layout then places the dialog and plays
 * the enter animation. A tap on the dim view and a drag-dismiss both go through onBackPressed, and
 * detach fades out before removing the root view.
 */
package dralalio.launcher.dialog

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.ImageView

import androidx.core.view.isVisible

import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.launcher.WidgetResizer

import dralalio.launcher.R
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.FavoritesLayoutCalculator

class FillScreenDialog(host: DialogHost, config: FillScreenDialog.FillScreenConfig) :
    LayoutInflatingDialog<FillScreenDialog.FillScreenConfig>(host, config),
    ElasticDragDismissFrameLayout.DragDismissListener, ViewTreeObserver.OnGlobalLayoutListener {

    override val layoutResId: Int
        get() = R.layout.dialog_widget_fill_screen

    private val rootView = inflateLayout()
    private val dismissView = rootView.findViewById<DismissView>(R.id.dismiss_view)
    private val dialog = rootView.findViewById<MaxLayout>(R.id.dialog)
    private val dragLayout = rootView.findViewById<ElasticDragDismissFrameLayout>(R.id.elastic_drag_layout)
    private val tutorialImageView = rootView.findViewById<ImageView>(R.id.tutorial_image_view)
    private val fillScreenContainer = rootView.findViewById<View>(R.id.fill_screen_container)
    private val fillScreenSwitch = rootView.findViewById<CompoundButton>(R.id.fill_screen_switch)

    init {
        rootView.isVisible = true
        dialog.isVisible = true

        // Caps the dialog's height to the calculator's clamped value; onLayoutChanged reapplies it
        // when the layout changes.
        dialog.maxHeight = core.layoutCalculator.getClampedAvailableHeight()
        dismissView.setOnClickListener {
            onBackPressed()
        }
        // Re-places the dialog on every layout pass, because computeItemTop depends on the current
        // height, which changes as content lays out.
        dialog.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            dialog.y = core.layoutCalculator.computeItemTop(config.point.y, dialog.height).toFloat()
        }
        // One-shot listener: onGlobalLayout removes itself, so the enter animation runs only after
        // the first layout, when sizes are known.
        dialog.viewTreeObserver.addOnGlobalLayoutListener(this)
        dragLayout.addListener(this)

        val tutorial = AnimatedVectorDrawableCompat.create(host.activity, R.drawable.widget_fill_screen_tutorial)
        tutorialImageView.setImageDrawable(tutorial)
        if (tutorial != null) {
            // Start the tutorial animation again whenever the drawable calls back
            tutorial.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // Posting defers the restart until the end callback has returned, rather than
                    // restarting from inside it.
                    tutorialImageView.post {
                        tutorial.start()
                    }
                }
            })
            // Starts the first run on a later pass of the view's queue rather than during
            // construction.
            tutorialImageView.post(DrawableStarter(tutorial))
        }
        // The switch is checked only when resizeMode is exactly 1, and a click writes back 1 or 0
        // to match its new state.
        fillScreenSwitch.isChecked = config.widget.resizeMode == 1
        fillScreenContainer.setOnClickListener {
            fillScreenSwitch.toggle()
            core.widgetManager.updateHomeWidgetAlignment(if (fillScreenSwitch.isChecked) 1 else 0)
        }
    }

    override fun render() {
    }

    /**
     * Drag callbacks stop before the fade, so a drag during the fade cannot call onBackPressed
     * again; the root view stays attached until the fade ends.
     */
    override fun detach() {
        dragLayout.removeListener(this)
        dragLayout.setDragDismissEnabled(false)

        AppDispatchers.fadeOut(dismissView).withEndAction {
            host.container.removeView(rootView)
            super.detach()
        }
    }

    override fun onDragDismissed() {
        onBackPressed()
    }

    override fun onGlobalLayout() {
        // Removed first so later layouts do not replay the enter animation.
        dialog.viewTreeObserver.removeOnGlobalLayoutListener(this)
        dialog.y = core.layoutCalculator.computeItemTop(model.point.y, dialog.height).toFloat()

        val view = dragLayout
        // Starts at 80% scale and fully transparent, pivoting at the horizontal center and at the
        // config point's y, so the dialog grows out from that row.
        view.scaleX = 0.8f
        view.scaleY = 0.8f
        view.alpha = 0f
        view.pivotX = dragLayout.width / 2f
        view.pivotY = model.point.y.toFloat()
        AppDispatchers.enterAnimation(view)

        dismissView.alpha = 0f
        AppDispatchers.fadeIn(dismissView)
    }

    override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {
        super.onLayoutChanged(calculator)

        // Max height and position are both derived from the calculator, so both are refreshed, and
        // requestLayout makes the new cap take effect.
        dialog.maxHeight = core.layoutCalculator.getClampedAvailableHeight()
        dialog.y = core.layoutCalculator.computeItemTop(model.point.y, dialog.height).toFloat()

        dialog.requestLayout()
    }

    override fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {
    }

    /**
     * Immutable page data: the anchor point for vertical placement and the widget whose resize
     * mode seeds the switch.
     */
    class FillScreenConfig(
        val point: Point,
        val widget: WidgetResizer
    ) : DialogPage() {
        override fun createPresenter(host: DialogHost) = FillScreenDialog(host, this)
    }

}
