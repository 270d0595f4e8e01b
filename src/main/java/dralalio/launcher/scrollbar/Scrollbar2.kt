/*
 * Drives a fast-scroll sidebar of section letters and icons beside a RecyclerView, plus a floating
 * handle that follows the finger. onTouchEvent records the touch position and recomputes the
 * overscroll amounts. It also works out which section is under the finger; entering a new one
 * scrolls the list through scrollbarController, paced by a 64 ms reset runnable and the
 * three-state scrollState. draw paints every section inside trackRect and pushes the entries near
 * the finger sideways with an exponential bulge. Layout values come from core.layoutCalculator
 * through updateLayout, which needs viewWidth from onSizeChanged and reruns on setSections and
 * onLayoutChanged. expandAnimator and fadeAnimator drive expandProgress and fadeProgress, which
 * blend positions between the resting and touched states.
 */
package dralalio.launcher.scrollbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.launcher.TouchInterceptor

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.SwitchCaseException

import kotlin.math.abs
import kotlin.math.pow

/**
 * Registered as a FavoritesLayoutCalculator listener so onLayoutChanged can refresh contentOffset
 * and the track geometry.
 */
class Scrollbar2(
    private val core: LauncherCore,
    private val view: ScrollbarView,
    private val handle: ScrollbarHandle,
    private val recyclerView: RecyclerView,
    private val touchInterceptor: TouchInterceptor
) : FavoritesLayoutCalculator.LayoutListener {
    private val resources = core.context.resources
    private val scrollbarController = core.scrollbarController
    private var expandProgress = 0f
    /**
     * Null until the first updateHandleVisibility call, so that call always starts the expand
     * animation one way or the other.
     */
    private var handleVisible: Boolean? = null
    private var lastTapTime = 0L
    private var touchX = 0f
    private var lastTapX = 0f
    private var lastTapY = 0f
    private val scrollbarWidth = resources.getDimension(R.dimen.scrollbar_width)
    private val scrollbarHalfWidth = scrollbarWidth / 2f
    private val horizontalMargin = resources.getDimension(R.dimen.tile_horizontalMargin)
    private val horizontalMarginEnd = resources.getDimension(R.dimen.tile_horizontalMargin_end_combined)
    private val pressedOffset = resources.getDimension(R.dimen.scrollbar_pressed_offset)
    private var usableHeight = 0f //must be changed on layout
    /**
     * Compared separately against the x and y distance between two taps, not against a diagonal
     * distance.
     */
    private val tapSlop = ViewConfiguration.get(view.context).scaledDoubleTapSlop.toFloat() * 0.33f // used for double-tap detection
    private var currentItem: ItemCategory? = null
    private var touchStartedOnEdge = false //if touch started at the edge opposite the scrollbar
    private var viewWidth = 0f //must be changed on layout
    private val handleMargin = resources.getDimension(R.dimen.scrollbar_handle_margin)
    private val handleDiameter = resources.getDimension(R.dimen.scrollbar_handle_diameter)
    private val handleRadius = handleDiameter / 2f
    private var targetHandleY = 0f //must be changed on layout
    private var handleY = 0f
    private var trackHeight = 0f //must be changed on layout
    private var lastTouchY = 0f
    /**
     * Equals overscrollAmount / viewWidth and sets how wide the sideways bulge in computeOvershoot
     * spreads; 0 turns the bulge off.
     */
    private var overscrollRatio = 0f
    private var overscrollAmount = 0f
    private val textSize = resources.getDimensionPixelSize(R.dimen.primary_text_size).toFloat() * 1f
    private val textPaint: Paint
    private var drawX = 0f
    private var drawY = 0f
    private val letterSize: Float

    init {
        val paint = Paint()
        paint.color = view.textColorOnWallpaper
        paint.isAntiAlias = true
        paint.textSize = textSize
        textPaint = Paint(paint)
        textPaint.typeface = core.fontManager.typeface
        // icons are drawn slightly larger than a letter
        letterSize = textPaint.measureText("M") * 1.3333334f
        val textShadowColorOnWallpaper = view.textShadowColorOnWallpaper
        // The shadow layer is only added when the wallpaper shadow colour is not fully
        // transparent.
        if (Color.alpha(textShadowColorOnWallpaper) > 0) {
            textPaint.setShadowLayer(
                resources.getInteger(R.integer.shadow_radius).toFloat(), 0f,
                resources.getInteger(R.integer.shadow_dy).toFloat(), textShadowColorOnWallpaper
            )
        }
    }

    private var scrollState = ScrollState.IDLE
    private var letterTopPadding = 0f
    private var rectLeft = 0f
    private var iconOffsetX = 0f
    private var iconOffsetY = 0f
    private var sectionHeight = 0f
    private var minHandleY = 0f //must be changed on layout

    private var sectionIndex = -1
    private var trackRect = RectF()

    private var sectionCount = 0
    private var sectionFraction = 0f

    private var iconDrawable: Drawable? = null

    /**
     * Progress 0 places labels at rectLeft + scrollbarWidth, the outer edge of the track, and
     * progress 1 centres them in the track, so the entries slide in and out as this runs.
     */
    private val expandAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
        addUpdateListener {
            expandProgress = animatedFraction
            view.invalidate()
        }
    }

    /**
     * Each frame re-blends handleY through animateHandle(false); fadingIn keeps draw running and
     * lets computeOvershoot act while the animation plays.
     */
    private val fadeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
        addUpdateListener {
            fadeProgress = animatedFraction
            animateHandle(false)
            view.invalidate()
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animator: Animator?) {
                fadingIn = true
            }

            override fun onAnimationEnd(animator: Animator?) {
                fadingIn = false
                view.invalidate()
            }
        })
    }

    /**
     * The phase is the gap between a section's bottom fraction and the touch fraction, and the
     * result is 2^(-4·phase²/ratio). For example, ratio 0.1 and phase 0.1 give 2^-0.4 ≈ 0.76, and
     * phase 0 gives 1. Dividing by overscrollRatio cannot hit zero because of the early return.
     * During the fade the result is scaled by fadeProgress.
     */
    private fun computeOvershoot(phase: Float): Float {
        if (overscrollRatio == 0f || (!fadingIn && !touching)) return 0f //0=no overscroll
        var overshoot = 2.0.pow((-4 * phase * phase).toDouble() * (1 / overscrollRatio)).toFloat() //exponential falloff around the touch point
        if (dralalio.launcher.util.ViewStyler.isRtl()) overshoot = -overshoot //invert the effect for RTL
        return if (fadingIn) overshoot * fadeProgress else overshoot
    }

    private var sections = emptyList<Scrollbar.ScrollListener>()

    private var fadingIn = false // true while the fade animation runs
    private var fadeProgress = 0f
    private var touching = false // true if the user is touching the scrollbar

    /**
     * While touching, the track only moves when the finger is above handleY or below its bottom,
     * clamped to minHandleY..usableHeight. For example, target 100, touch 50, minHandleY 80 and
     * fadeProgress 0.5 give 100·0.5 + 80·0.5 = 90. Otherwise handleY eases back toward
     * targetHandleY as fadeProgress falls.
     */
    private fun animateHandle(force: Boolean) {
        if (touching) {
            if (lastTouchY < handleY) {
                handleY = targetHandleY * (1f - fadeProgress) +
                    lastTouchY.coerceAtLeast(minHandleY) * fadeProgress //move handle to touch point with clamping to top bound
                updateHandleLayout(force)
            } else if (lastTouchY > handleY + trackHeight) {
                handleY = targetHandleY * (1f - fadeProgress) +
                    (lastTouchY.coerceAtMost(usableHeight) - trackHeight) * fadeProgress //move handle to touch point with clamping to bottom bound
                updateHandleLayout(force)
            }
        } else {
            handleY = targetHandleY * (1f - fadeProgress) + handleY * fadeProgress //interpolate back to the target position
            updateHandleLayout(force)
        }
    }

    /**
     * Rebuilds trackRect on the scrollbar side, which is the left edge in RTL. It splits the track
     * evenly, e.g. a height of 300 with 10 sections gives 30 each. The text padding and icon
     * offsets centre each entry in its slot.
     */
    private fun updateHandleLayout(force: Boolean) {
        if (sections.isNotEmpty()) { // Only compute these if sections are available
            trackRect = RectF(
                if (dralalio.launcher.util.ViewStyler.isRtl()) 0f else viewWidth - scrollbarWidth, handleY,
                if (dralalio.launcher.util.ViewStyler.isRtl()) scrollbarWidth else viewWidth, handleY + trackHeight
            )
            sectionHeight = trackRect.height() / sections.size
            letterTopPadding = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2
            iconOffsetY = (sectionHeight - letterSize) / 2f
            iconOffsetX = (scrollbarWidth - letterSize) / 2f
            rectLeft = trackRect.left
        }
        if (force) {
            view.invalidate()
        }
    }

    /**
     * While a touch is active handleY is kept, so a layout pass does not snap the track away from
     * the finger. With no sections the view only redraws.
     */
    private fun updateLayout() {
        if (sections.isNotEmpty()) {
            val calculator = core.layoutCalculator
            minHandleY = calculator.getContentTopOffset().toFloat()
            usableHeight = calculator.getUsableHeight().toFloat()
            trackHeight = calculator.computeSectionHeight(sections.size)
            targetHandleY = calculator.computeCenteredPosition(minHandleY.toInt(), usableHeight.toInt(), trackHeight.toInt()).toFloat()
            if (!touching) handleY = targetHandleY
            updateHandleLayout(true)
        } else {
            view.invalidate()
        }
    }

    /**
     * A touch that started on the opposite edge gets a fixed pressedOffset. Otherwise the value is
     * the finger's distance from the scrollbar side plus pressedOffset, capped by the
     * handle-clearance width and floored at 0. For example, viewWidth 1000, touchX 700 and
     * pressedOffset 20 give 320, so the ratio is 0.32.
     */
    private fun updateOverscroll() {
        val maxOverscroll: Float
        val minOverscroll: Float
        if (touchStartedOnEdge) {
            maxOverscroll = pressedOffset
            minOverscroll = maxOverscroll
        } else {
            minOverscroll = viewWidth - scrollbarHalfWidth - handleMargin - handleDiameter - handleMargin
            maxOverscroll = (if (dralalio.launcher.util.ViewStyler.isRtl()) touchX else viewWidth - touchX) + pressedOffset
        }
        overscrollAmount = maxOverscroll.coerceAtMost(minOverscroll).coerceAtLeast(0f)
        overscrollRatio = overscrollAmount / viewWidth
    }

    /**
     * A Handler with no looper argument binds to the looper of the thread that builds this object,
     * and resetRunnable runs there.
     */
    private val handler = Handler()

    /**
     * While touching, scrollbarController is told the selected section straight away, then the 64
     * ms reset is queued.
     */
    private fun scheduleScrollReset() {
        if (currentListener == null) {
            scrollState = ScrollState.IDLE
            return
        }
        if (touching) {
            scrollbarController.setSelectedSection(this, currentListener!!)
        }
        
        handler.postDelayed(resetRunnable, 64L)
    }

    /**
     * A section change that arrives while a reset is pending sets BLOCKED_SCROLL. This tick then
     * turns it back into SCROLLED and starts another round, so changes are delivered at most once
     * per 64 ms.
     */
    private val resetRunnable = Runnable {
        if (scrollState == ScrollState.BLOCKED_SCROLL) { // Section changed while waiting, scroll again.
            scrollState = ScrollState.SCROLLED
            scheduleScrollReset()
        } else {
            scrollState = ScrollState.IDLE
        }
    }

    private var scrolling = false
    private var currentLabel: String? = null

    private fun updateHandleVisibility() {
        // The handle shows while touching or while the list scrolls, and only if there are
        // sections.
        val isVisible = (touching || scrolling) && sections.isNotEmpty()
        if (handleVisible == null || handleVisible!! != isVisible) {
            handleVisible = isVisible
            if (isVisible) {
                // Reversing a running animator turns a half-finished hide around from its current
                // fraction instead of restarting from 0.
                if (expandAnimator.isRunning) expandAnimator.reverse()
                else expandAnimator.start()
            } else {
                expandAnimator.reverse()
            }
        }
    }

    /**
     * Every assignment also hands the section's item to the handle; null clears it.
     */
    private var currentListener: Scrollbar.ScrollListener? = null
        set(value) {
            field = value
            handle.setCurrentSection(value?.item)
        }

    /**
     * Points above the track map to 0 and points at or below its bottom map to the last index. For
     * example, top 100, height 300 and 10 sections put y = 165 at (65 / 30) = 2.
     */
    private fun sectionIndexAt(y: Float): Int {
        val count = sections.size
        if (count == 0) return -1
        return when {
            y < trackRect.top -> 0
            y >= trackRect.top + trackRect.height() -> count - 1
            else -> {
                ((y - trackRect.top) / (trackRect.height() / count)).toInt()
            }
        }
    }

    /**
     * Centres the handle vertically on the finger and places it on the inner side of the track,
     * shifted inward by overscrollAmount and a margin.
     */
    private fun updateHandlePosition() {
        val handleX = if (dralalio.launcher.util.ViewStyler.isRtl())
            rectLeft + trackRect.width() / 2f + overscrollAmount + handleMargin
        else rectLeft + trackRect.width() / 2f - overscrollAmount - handleMargin - handleDiameter
        handle.x = handleX
        handle.y = lastTouchY - handleRadius
        handle.invalidate()
    }

    private var contentOffset = 0

    /**
     * contentOffset comes from the layout's estimatedTopPadding, delivered in onLayoutChanged.
     */
    fun scrollToPosition(position: Int) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, contentOffset)
    }

    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w.toFloat()
        updateLayout()
    }

    fun smoothScrollToTop() {
        recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, null, 0)
    }

    fun scheduleLayout() {
        recyclerView.requestLayout()
    }

    fun isNearEnd(x: Float): Boolean {
        return x >= viewWidth - horizontalMarginEnd
    }

    fun scrollToSection(item: Scrollbar.ScrollListener) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(item.position, contentOffset)
    }

    fun isNearStart(x: Float): Boolean {
        return x <= horizontalMargin
    }

    /**
     * Only DOWN and MOVE that reach the touching branch report the event as consumed; UP and
     * CANCEL return false after ending the touch.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        var consumed = false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (sections.isEmpty()) return false
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val x = event.x
                    touchStartedOnEdge =
                        if (dralalio.launcher.util.ViewStyler.isRtl()) isNearEnd(x) else isNearStart(x)
                    touching = true
                    updateHandleVisibility()
                    // Disabled so the interceptor does not take the gesture while the finger is on
                    // the scrollbar; endTouch turns it back on.
                    touchInterceptor.setInterceptEnabled(false)
                    scrollbarController.updatePressState(this, true, sectionIndex)

                    // custom double-tap detection
                    val tapY = event.y
                    lastTouchY = tapY
                    val eventTime = event.eventTime
                    // A second DOWN within 300 ms, within tapSlop on both axes and with double-tap
                    // enabled locks the screen. It returns before the tap time and position are
                    // recorded.
                    if (eventTime - lastTapTime <= 300 && (abs(event.x - lastTapX) <= tapSlop && abs(event.y - lastTapY) <= tapSlop && core.lockScreenManager.isDoubleTapEnabled())) {
                        core.lockScreenManager.tryLock()
                        return true // Consume the second tap
                    }
                    lastTapTime = eventTime
                    lastTapX = event.x
                    lastTapY = event.y
                    // If the fade is still running from an earlier release it is reversed instead
                    // of being restarted from 0.
                    if (!fadeAnimator.isRunning) fadeAnimator.start()
                    else fadeAnimator.reverse()
                }
                touchX = event.x
                lastTouchY = event.y
                if (touching) {
                    updateOverscroll()
                    animateHandle(true)
                    val newSectionIndex = sectionIndexAt(event.y)
                    // Only a change of section updates currentListener and the scroll state, so
                    // moving within one section does not scroll again.
                    if (sectionIndex != newSectionIndex) { // Entering new section
                        sectionIndex = newSectionIndex
                        currentListener = sections[newSectionIndex]
                        if (scrollState == ScrollState.IDLE) { // Idle, start the reset timer.
                            scrollState = ScrollState.SCROLLED
                            scheduleScrollReset()
                        } else if (scrollState == ScrollState.SCROLLED) { // A reset is pending, block until it runs.
                            scrollState = ScrollState.BLOCKED_SCROLL
                        }
                    }
                    updateHandlePosition()
                    consumed = true
                } else {
                    updateHandlePosition()
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> endTouch(true)
        }
        return consumed
    }

    fun draw(canvas: Canvas) {
        // Also draws while fading or while the expand animation runs, so entries can animate out
        // after release.
        if ((touching || scrolling || fadingIn || expandAnimator.isRunning)) {
            //draw current scroll position
            sectionCount = sections.size
            if (sectionCount == 0) return

            (0..<sectionCount).forEach { section ->
                sectionFraction = (section + 1).toFloat() / sectionCount

                val category = sections[section].item
                currentItem = category
                when (category) {
                    is AlphabetSection -> {
                        val currentLabelTmp = category.getAsSortedString()
                        currentLabel = currentLabelTmp
                        // For example, with expandProgress 1, scrollbarWidth 40 and a label 20
                        // wide, the label sits at rectLeft + 10 minus the bulge offset.
                        drawX = rectLeft + (scrollbarWidth + ((scrollbarWidth - textPaint.measureText(currentLabelTmp)) / 2 - scrollbarWidth) * expandProgress) - computeOvershoot(sectionFraction - (lastTouchY - trackRect.top + sectionHeight / 2) / trackRect.height()) * overscrollAmount
                        // ascent() is negative, so subtracting it moves the baseline down by the
                        // text's ascent below the padded top.
                        drawY = trackRect.top + sectionHeight * section + letterTopPadding - textPaint.ascent()
                        canvas.drawText(currentLabel ?: "", drawX, drawY, textPaint)
                    }
                    is ScrollbarItem -> {
                        // The icon is loaded again for every section on every frame.
                        iconDrawable = category.loadIcon(view.context, view.iconSize)
                        drawX = rectLeft + (scrollbarWidth + (iconOffsetX - scrollbarWidth) * expandProgress) - computeOvershoot(sectionFraction - (lastTouchY - trackRect.top + sectionHeight / 2) / trackRect.height()) * overscrollAmount
                        drawY = trackRect.top + sectionHeight * section + iconOffsetY
                        iconDrawable!!.setBounds(drawX.toInt(), drawY.toInt(), (drawX + letterSize).toInt(), (drawY + letterSize).toInt())
                        iconDrawable!!.draw(canvas)
                    }
                    else -> throw SwitchCaseException(category.category)
                }
            }
        }
    }

    fun setHandleSize(width: Int, height: Int) {
        handle.setSize(width, height)
    }

    /**
     * With animate, the reversed fade eases the handle and the bulge back. Without it, the
     * overscroll and handle position reset at once.
     */
    fun endTouch(animate: Boolean) {
        if (!touching) return
        scrollState = ScrollState.IDLE
        if (animate) fadeAnimator.reverse()
        else {
            overscrollAmount = 0f
            overscrollRatio = 0f
            handleY = targetHandleY
            updateHandleLayout(true)
        }
        sectionIndex = -1
        currentListener = null
        touching = false
        updateHandleVisibility()
        // Posted so the interceptor is only turned back on after the current event has been
        // handled, and skipped if a new touch began in the meantime.
        Handler().post {
            if (!touching) { // Only if no new touch has started meanwhile
                touchInterceptor.setInterceptEnabled(true)
                // sectionIndex has already been reset to -1 at this point.
                scrollbarController.updatePressState(this, false, sectionIndex)
            }
        }
    }

    /**
     * The layout is recomputed before visibility is updated, so an empty list also hides the
     * handle.
     */
    fun setSections(sections: List<Scrollbar.ScrollListener>) {
        this.sections = sections
        updateLayout()
        updateHandleVisibility()
    }

    override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {
        // The layout's estimatedTopPadding is used as the scroll offset for scrollToPositionWithOffset.
        contentOffset = calculator.estimatedTopPadding
        updateLayout()
    }

    fun updateScrolling(sc: Boolean) {
        // Only an actual change triggers the visibility update and a redraw.
        if (scrolling != sc) {
            scrolling = sc
            updateHandleVisibility()
            view.invalidate()
        }
    }

    companion object {
    }
}
