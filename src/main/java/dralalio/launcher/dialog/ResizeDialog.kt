/*
 * Runs an on-screen editor with two draggable horizontal handles: one sets the top padding of the
 * favorites area, and an optional second one sets the height of the first home feed item, present
 * only when that item is a WidgetResizer. Touch events from both handle views arrive in the
 * dialog's onTouch, which moves the dragged view directly. On release it hands the view's center
 * and fling velocity to the matching handle's applyPosition, which clamps the value, stores it and
 * springs the view into place. The widget handle keeps its distance below the padding handle, so
 * moving the padding handle drags it along. Handles are placed after the first layout pass, and
 * detach tears them down and persists changed values.
 */
package dralalio.launcher.dialog

import android.os.Handler
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import app.launcher.ErrorReporter
import app.launcher.ItemKey
import app.launcher.FeedHost
import app.launcher.HomeAction
import app.launcher.WidgetResizer
import dralalio.launcher.R
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.MathUtils
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResizeDialog(host: DialogHost, item: SimpleDialogItem): LayoutInflatingDialog<SimpleDialogItem>(host, item),
        ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {
    private val screenMetrics = core.layoutCalculator
    private val handleSize =
            core.context.resources.getDimension(R.dimen.material72)
    /**
     * Lowest allowed handle center: the container height minus the largest bottom inset minus half
     * a handle.
     */
    private val maxHandleY = screenMetrics.containerHeight - screenMetrics.getMaxBottomInset() - (handleSize / 2f).toInt()
    /**
     * The same limit as a float, used in onTouch to bound the dragged view's top edge.
     */
    private val maxTravelY = maxHandleY.toFloat()
    override val layoutResId = R.layout.dialog_resize

    init {
        core.eventBus.queueAction(HomeAction.SMOOTH_SCROLL_TO_TOP)
    }

    private var touchOffsetY = 0f
    /**
     * Declaration order matters: rootView must exist before the handles below look up their views,
     * and paddingHandle must exist before WidgetResizeHandle reads its initialPosition.
     */
    private val rootView = inflateLayout()
    private val dismissView = rootView.findViewById<DismissView>(R.id.dismiss_view)

    private val paddingHandle = PaddingResizeHandle()
    private var dragY = 0f
    private val widgetHandle: WidgetResizeHandle?
    private var velocityTracker = VelocityTracker.obtain()
    private val maxFlingVelocity = ViewConfiguration.get(core.context).scaledMaximumFlingVelocity.toFloat()

    init {
        // Handle placement waits for layout, because converting a center to a top edge needs the
        // handle view's measured height.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        dismissView.setOnClickListener {
            reloadModel()
        }

        widgetHandle = (core.feed.itemsOf(FeedHost.HOME_WIDGET).firstOrNull() as? WidgetResizer)?.let { WidgetResizeHandle(it) }
        // Setting any click listener makes the widget handle view clickable.
        widgetHandle?.handleView?.setOnClickListener(NoOpClickListener)
    }

    /**
     * Maps a touched view to its handle; only the two handle ids are expected here.
     */
    private fun findHandle(view: View): ResizeHandle = when (view.id) {
        R.id.resize_handle_padding -> paddingHandle
        R.id.resize_handle_widget -> widgetHandle!!
        else -> throw SwitchCaseException(view.id)
    }

    override fun detach() {
        super.detach()
        paddingHandle.onDestroy()
        widgetHandle?.onDestroy()
        // The tracker must not be used after recycle, so detach has to be the last call that
        // touches it.
        velocityTracker.recycle()
    }

    override fun onGlobalLayout() {
        // Unregisters itself so the handles are positioned only on the first layout pass.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        paddingHandle.onGlobalLayout()
        widgetHandle?.onGlobalLayout()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        velocityTracker.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Remembers where inside the handle the finger landed, so ACTION_MOVE keeps that
                // grab point under the finger.
                touchOffsetY = event.rawY - v.y
                // Stops any running spring on the touched handle so it does not fight the finger.
                findHandle(v).cancelThumbSpring()
                widgetHandle?.run {
                    cancelThumbSpring()
                    // When the padding handle is grabbed, the widget handle hides its buttons and
                    // switches to the stiffer spring so it can trail the padding handle closely.
                    if (v.id == R.id.resize_handle_padding) {
                        animateMoveButton(false)
                        setUndoButtonVisibility(false)
                        settleWidget()
                    }
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Velocity in pixels per second, capped at the platform's maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)
                // Passes the handle's center, not its top edge, because every handle position is a
                // center Y.
                findHandle(v).applyPosition((v.y + v.height / 2f).toInt(), velocityTracker.yVelocity)
                paddingHandle.setUndoButtonVisibility()
                widgetHandle?.setUndoButtonVisibility()
                paddingHandle.animateMoveButton(true)
                widgetHandle?.animateMoveButton(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val y = event.rawY - touchOffsetY
                dragY = y
                // Keeps the top edge between 0 and maxTravelY minus the handle size; for example
                // with maxTravelY 1800 and handleSize 144, a raw y of 1700 is set to 1656.
                v.y = if (y <= 0) {
                    0f
                } else if (y + handleSize > maxTravelY) {
                    maxTravelY - handleSize
                } else {
                    y
                }

                if (v.id == R.id.resize_handle_padding) {
                    // Keeps the widget handle its current distance below the padding handle's new
                    // center while dragging.
                    widgetHandle?.moveHandleTo(v.y + v.height / 2f)
                }
            }
            else -> return false
        }
        return true
    }

    override fun onLayoutChanged(metrics: FavoritesLayoutCalculator) {
        super.onLayoutChanged(metrics)
        reloadModel()
    }

    override fun render() {
        // Not used
    }

    /**
     * Its position is the favorites top padding; its undo target is the toolbar height.
     */
    inner class PaddingResizeHandle : ResizeHandle(rootView.findViewById(R.id.resize_handle_padding)) {
        override val targetPosition = screenMetrics.toolbarHeight
        override val initialPosition = screenMetrics.clampCustomTopPadding(screenMetrics.favoritesTopPadding)

        override fun clampPosition(position: Int): Int {
            // Bounds: bottomPadding below, and above it the room left under maxHandleY after the
            // widget handle's distance, but never less than bottomPadding.
            val min = screenMetrics.bottomPadding
            return MathUtils.clamp(min, screenMetrics.clampCustomTopPadding(position),
                    maxOf(maxHandleY - (widgetHandle?.currentPosition ?: 0), screenMetrics.bottomPadding))
        }

        /**
         * Each applied value is written straight to the layout metrics, the widget handle is moved
         * to follow, and the home panel is rebuilt only while it is showing.
         */
        override fun applyPosition(position: Int, velocity: Float): Int {
            return super.applyPosition(position, velocity).also {
                widgetHandle?.dragBy(it)
                screenMetrics.favoritesTopPadding = it
                if (core.screenController.getCurrentPanel() == ItemKey.HOME) {
                    core.eventBus.requestRecreateHome()
                }
            }
        }

        override fun onDestroy() {
            super.onDestroy()
            // Saves only when the padding ends up different from where it started.
            if (initialPosition != position) {
                core.eventBus.requestRecreateHome()
                screenMetrics.savePaddingPercentage()
            }
        }
    }

    /**
     * Its position is measured from the padding handle's center; currentPosition is that distance,
     * including widgetSpacing.
     */
    inner class WidgetResizeHandle(private val widget: WidgetResizer) : ResizeHandle(rootView.findViewById(R.id.resize_handle_widget)) {
        private val widgetSpacing = screenMetrics.getWidgetPaddingTotal()
        private val widgetHeight = screenMetrics.clampWidgetHeight(widget.minHeight)
        private val widgetInitialPosition = widget.heightPx
        var currentPosition = widget.heightPx + widgetSpacing
            private set
        private val widgetSpring = SpringForce(0f).apply {
            dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            stiffness = 1800f
        }
        /**
         * Absolute starting center: the padding handle's start plus the distance below it.
         */
        override val initialPosition = paddingHandle.initialPosition + currentPosition
        override val targetPosition: Int
            get() = paddingHandle.position + widgetSpacing + widgetHeight

        // Follows the padding handle, keeping the current distance below it
        fun dragBy(deltaY: Int) {
            // Receives the padding handle's new center and places this handle currentPosition
            // below it, animating only when the view is not already there.
            position = currentPosition + deltaY
            if (position != (handleView.y + handleView.height / 2f).toInt()) {
                animateThumbToPos(deltaY + currentPosition)
            }
        }

        override fun clampPosition(position: Int): Int {
            val paddingView = paddingHandle.handleView
            val handleCenterY = paddingView.y + paddingView.height / 2f
            // The widget height implied by the requested center is clamped by the widget; for
            // example with padding center 300, spacing 40 and position 700, it clamps 360, then
            // rebuilds a center from the result.
            val adjustment = widget.clampHeight((position - handleCenterY).toInt() - widgetSpacing)
            return MathUtils.clamp(0, (handleCenterY + adjustment + widgetSpacing).toInt(), maxHandleY)
        }

        fun moveHandleTo(centerY: Float) {
            thumbSpring.animateToFinalPosition(centerY + currentPosition - handleView.height / 2f)
        }

        override fun applyPosition(position: Int, velocity: Float): Int {
            return super.applyPosition(position, velocity).also {
                val paddingView = paddingHandle.handleView
                // Stores the new distance below the padding handle; with centers 700 and 300 and
                // spacing 40, currentPosition is 400 and the widget height becomes 360.
                currentPosition = (it - (paddingView.y + paddingView.height / 2f).toInt())
                widget.updateHeight(currentPosition - widgetSpacing)
                core.widgetManager.queueResize()
            }
        }

        override fun onDestroy() {
            super.onDestroy()
            // Persists only if the widget's pixel height changed while the dialog was open.
            if (widgetInitialPosition != widget.heightPx) {
                // Saved off the main thread, where the database refuses queries.
                core.launch(Dispatchers.IO) {
                    widget.persistSize()
                }
            }
        }

        // Switches the thumb to the stiffer widget spring
        fun settleWidget() {
            thumbSpring.spring = widgetSpring
        }
    }

    /**
     * Shared behaviour for both handles: position holds the handle's center Y, while the view's y
     * holds its top edge, so conversions add or subtract half the view height.
     */
    abstract inner class ResizeHandle(val handleView: View) :
            ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {
        abstract val initialPosition: Int
        abstract val targetPosition: Int
        abstract fun clampPosition(position: Int): Int
        private val line = handleView.findViewById<View>(R.id.line)
        private val moveButton = handleView.findViewById<View>(R.id.move_button)
        private val undoButton = handleView.findViewById<View>(R.id.undo_button)
        private val undoTouchTarget = handleView.findViewById<View>(R.id.undo_button_touch_target)

        /*
         * A fast spring with no bounciness
         */
        private val fastSpring = SpringForce(0f).apply {
            dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            stiffness = 500f
        }

        /*
         * A slow spring with a very slight bounce
         */
        private val slowSpring = SpringForce(0f).apply {
            dampingRatio = 0.85f
            stiffness = SpringForce.STIFFNESS_LOW
        }
        /**
         * The animation drives the view's Y, its top edge, so targets are converted from centers
         * before use.
         */
        protected val thumbSpring = SpringAnimation(handleView, DynamicAnimation.Y).apply {
            setStartValue(0f)
        }

        private var undoVisible = false
        private var moveButtonVisible = false
        var position = 0

        init {
            undoTouchTarget.setOnClickListener(this)
            handleView.setOnTouchListener(this@ResizeDialog)
        }

        fun cancelThumbSpring() {
            thumbSpring.cancel()
        }

        open fun applyPosition(position: Int, velocity: Float = 0f): Int {
            // Clamps first so the stored position, the undo button state and the animation target
            // all agree.
            this.position = clampPosition(position)
            setUndoButtonVisibility()
            // Animates only if the view's center differs from the clamped value or there is fling
            // velocity to carry.
            if (this.position != (handleView.y + handleView.height / 2f).toInt() || velocity != 0f) {
                animateThumbToPos(this.position, velocity)
            }
            return this.position
        }

        fun animateMoveButton(visible: Boolean): ViewPropertyAnimator? {
            // Returns null when the state does not change, so callers chain further settings with
            // ?. only on a real change.
            if (moveButtonVisible == visible) {
                return null
            }
            moveButtonVisible = visible
            val interpolator = if (visible) AppDispatchers.showInterpolator else AppDispatchers.hideInterpolator
            val scale = if (visible) 1f else 0f
            return moveButton.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setStartDelay(0)
                    .setDuration(200)
                    .setInterpolator(interpolator)
        }

        /**
         * By default the undo button shows whenever the handle is away from its target position.
         */
        fun setUndoButtonVisibility(visible: Boolean = position != targetPosition): ViewPropertyAnimator? {
            if (undoVisible == visible) {
                return null
            }
            undoVisible = visible
            val interpolator = if (visible) AppDispatchers.showInterpolator else AppDispatchers.hideInterpolator
            val scale = if (visible) 1f else 0f
            undoTouchTarget.visibility = if (visible) View.VISIBLE else View.GONE
            return undoButton.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setStartDelay(0)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .rotation(if (visible) 0f else -360f)
        }

        open fun onDestroy() {
            line.animate().scaleX(0f).setDuration(200).setInterpolator(AppDispatchers.hideInterpolator)
            setUndoButtonVisibility(false)?.setDuration(100)
            animateMoveButton(false)?.setDuration(100)?.setStartDelay(140)?.setInterpolator(AppDispatchers.hideInterpolator)
            // Removal waits 250 ms so the hide animations finish first: the line takes 200 ms and
            // the move button 140 ms of delay plus 100 ms.
            Handler().postDelayed({
                try {
                    host.container.removeView(rootView)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }, 250)
        }

        fun animateThumbToPos(position: Int, velocity: Float = 0f) {
            // A released fling gets the slower, slightly bouncy spring; a move with no velocity
            // gets the fast one.
            thumbSpring.spring = if (velocity == 0f) fastSpring else slowSpring
            thumbSpring.setStartVelocity(velocity)
            thumbSpring.animateToFinalPosition((position - handleView.height / 2f))
        }

        override fun onClick(v: View) {
            // Undo resets the handle to its target unless the view's center is already there.
            if ((handleView.y + handleView.height / 2f).toInt() != targetPosition) {
                applyPosition(targetPosition)
            }
        }

        override fun onGlobalLayout() {
            position = initialPosition
            handleView.y = (position - handleView.height / 2f)
            // Sets the pivot two thirds of the way across the line, so it grows out from that
            // point.
            line.pivotX = line.x + line.width * 2f / 3f
            line.animate().scaleX(1f).setDuration(400).setInterpolator(AppDispatchers.showInterpolator)
            animateMoveButton(true)
            // The undo button appears 100 ms after the other reveal animations start, and only if
            // the handle starts away from its target.
            setUndoButtonVisibility()?.setStartDelay(100)
        }
    }

    /**
     * Gives a view a click listener that does nothing when clicked.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
}
