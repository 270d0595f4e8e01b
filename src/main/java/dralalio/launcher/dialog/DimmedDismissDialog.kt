/*
 * Shows a dialog inflated from a given layout over a dim backdrop. The backdrop is added to the
 * container before the layout is inflated. A tap on the backdrop and a drag dismissal both go to
 * onBackPressed. The dialog view's first layout pass fades the backdrop in from zero alpha. detach
 * removes the drag listener and both views from the host container.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.DismissView

abstract class DimmedDismissDialog<DM: DialogPage>(
    host: DialogHost,
    model: DM,
    private val layoutId: Int,
): LayoutInflatingDialog<DM>(host, model),
    ViewTreeObserver.OnGlobalLayoutListener,
    ElasticDragDismissFrameLayout.DragDismissListener {

    private val dimView: DismissView = inflater.inflate(
        R.layout.dimm_background,
        container,
        false,
    ) as DismissView

    protected val rootContainer: ViewGroup

    protected val dialogView: ViewGroup

    protected val dragLayout: ElasticDragDismissFrameLayout?

    init {
        container.addView(dimView)
        rootContainer = inflateLayout()
        // Layouts without a view whose id is dialog use their root as the dialog view.
        dialogView = rootContainer.findViewById(R.id.dialog) ?: rootContainer
        // Drag dismissal only applies when the root is an ElasticDragDismissFrameLayout; otherwise
        // this is null and the listener calls are skipped.
        dragLayout = rootContainer as? ElasticDragDismissFrameLayout
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(this)
        dimView.setOnClickListener { onBackPressed() }
        dragLayout?.addListener(this)
    }

    override val layoutResId: Int get() = layoutId

    val dimAnimator: ViewPropertyAnimator get() =
        AppDispatchers.animate(dimView)

    override fun detach() {
        super.detach()
        dragLayout?.removeListener(this)
        host.container.removeView(rootContainer)
        host.container.removeView(dimView)
    }

    override fun onDrag(dragX: Float, dragY: Float, startX: Float, startY: Float) {}

    override fun onDragDismissed() {
        onBackPressed()
    }

    override fun onGlobalLayout() {
        // Unregistering first makes the fade run only once.
        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        dimView.apply {
            alpha = 0f
            AppDispatchers.fadeIn(this)
        }
    }

}
