package dralalio.launcher.scrollbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.util.getDimensionValue
import dralalio.launcher.util.resolveBoolean
import dralalio.launcher.util.resolveData
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

/**
 * Fades the top and bottom edges of its children and draws an optional Scrollbar2 overlay; the
 * RecyclerView child is shifted vertically while overscrolled.
 */
class ScrollbarView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?,
  defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

  companion object {
    /**
     * ARGB colors for the top gradient fading effect.
     */
    private val topGradientColors = intArrayOf(
      0x00000000,
      0x50000000,
      0xFF000000.toInt()
    )
    /**
     * Stops pair with the colors above; under DST_IN alpha 0 hides content and alpha FF keeps it,
     * so content fades in going down.
     */
    private val topGradientStops = floatArrayOf(0f, 0.66f, 1f)

    private val bottomGradientColors = intArrayOf(
      0xFF000000.toInt(),
      0x50000000,
      0x00000000
    )
    /**
     * Mirror of the top stops: content is fully kept at the top of the bottom band and fully
     * hidden at its end.
     */
    private val bottomGradientStops = floatArrayOf(0f, 0.33f, 1f)

    /**
     * Property for animating the overscroll effect.
     */
    private val overscrollProperty =
      object : FloatPropertyCompat<ScrollbarView>("value") {
        override fun setValue(view: ScrollbarView, value: Float) {
          // The spring writes the field directly, so invalidate is needed to re-run drawChild with
          // the new offset.
          view.overscroll = value
          view.invalidate()
        }

        override fun getValue(view: ScrollbarView): Float = view.overscroll
      }
  }

  /**
   * The on wallpaper text color.
   */
  val textColorOnWallpaper: Int = resolveData(context, R.attr.onWallpaperColor)

  /**
   * The on wallpaper text shadow color.
   */
  val textShadowColorOnWallpaper: Int = resolveData(context, R.attr.shadowColorOnWallpaper)

  /**
   * Whether the on wallpaper color is dark.
   */
  val onWallpaperDark: Boolean =
    resolveBoolean(context, R.attr.isOnWallpaperDark)

  /**
   * Side of the section icons drawn on the scrollbar, the size of a line of text.
   */
  val iconSize: Int = resources.getDimensionPixelSize(R.dimen.primary_text_size)

  /**
   * Scrollbar that acts as overlay. Null if no scrollbars.
   */
  var scrollbar: Scrollbar2? = null

  /**
   * Overscroll animates how far to move the RecyclerView vertically.
   */
  var overscroll: Float = 0f

  /**
   * Maximum overscroll distance.
   */
  private val maxOverscroll = getDimensionValue(context, R.dimen.scrollbar_max_overscroll)

  /**
   * Whether the scrollbar handles touch events.
   */
  var scrollbarEnabled: Boolean = true

  /**
   * Spring animation for overscroll to nicely animate the back-animation.
   */
  private val overscrollSpring = SpringAnimation(this, overscrollProperty, 0f).apply {
    spring = SpringForce(0f).apply {
      // Spring back to zero; a damping ratio below 1 lets the return overshoot slightly before
      // settling.
      stiffness = 525f
      dampingRatio = 0.75f
    }
  }

  /**
   * Whether the top fading edge is enabled.
   */
  private var topEnabled: Boolean = true

  /**
   * Whether the bottom fading edge is enabled.
   */
  private var bottomEnabled: Boolean = true

  /**
   * Size of the top fading edge.
   */
  private var topSize: Int = 200

  /**
   * Size of the bottom fading edge.
   */
  private var bottomSize: Int = 200

  /**
   * Paint of the top fading edge.
   */
  private val topPaint = Paint(Paint.ANTI_ALIAS_FLAG)

  /**
   * Paint of the bottom fading edge.
   */
  private val bottomPaint = Paint(Paint.ANTI_ALIAS_FLAG)

  /**
   * Rect of the top fading edge.
   */
  private val topRect = Rect()

  /**
   * Rect of the bottom fading edge.
   */
  private val bottomRect = Rect()

  /**
   * Flags to indicate which gradients need to be updated.
   */
  private var dirtyFlags: Int = 0b00

  init {
    // ViewGroups skip onDraw by default; the scrollbar overlay in draw needs drawing enabled.
    setWillNotDraw(false)

    if (topEnabled && topSize > 0) {
      dirtyFlags = dirtyFlags or 0b01
    }

    if (bottomEnabled && bottomSize > 0) {
      dirtyFlags = dirtyFlags or 0b10
    }

    // DST_IN keeps destination pixels scaled by the paint's alpha, so the gradients mask already
    // drawn children.
    val xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    topPaint.xfermode = xfermode
    bottomPaint.xfermode = xfermode
  }

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    if (!scrollbarEnabled) return false
    val scrollbar = scrollbar ?: return false
    val x = e.x
    // Taking the touch when it lands on a scrollbar hit area steals it from the list before the
    // child scrolls.
    return scrollbar.isNearStart(x) || scrollbar.isNearEnd(x) || super.onInterceptTouchEvent(e)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    scrollbar?.onSizeChanged(w, h, oldw, oldh)
    if (h != oldh || w != oldw) {
      // Both gradients depend on the size, so both are rebuilt when it changes.
      dirtyFlags = dirtyFlags or 0b01 or 0b10
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (scrollbarEnabled && scrollbar?.onTouchEvent(event) == true) {
      invalidate()
      return true
    }
    return super.onTouchEvent(event)
  }

  override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    // Compare before super.setPadding, which updates paddingTop and paddingBottom.
    if (paddingTop != top) dirtyFlags = dirtyFlags or 0b01
    if (paddingBottom != bottom) dirtyFlags = dirtyFlags or 0b10
    super.setPadding(left, top, right, bottom)
  }

  /**
   * Updates the RecyclerView vertical offset for overscroll.
   */
  fun setOverscroll(overscrollDelta: Int) {
    // The delta is subtracted, then the result is clamped to plus or minus maxOverscroll.
    overscroll -= overscrollDelta.toFloat()
    overscroll = overscroll
      .coerceAtLeast(-maxOverscroll)
      .coerceAtMost(maxOverscroll)
    invalidate()
  }

  private fun updateTopGradient() {
    val h = height - paddingTop - paddingBottom
    // Clamp so the band never extends past the padded content area; with h of 150 and topSize of
    // 200 the band is 150 tall.
    val sz = topSize.coerceAtMost(h)
    val l = paddingLeft
    val t = paddingTop
    val r = width - paddingRight
    val b = t + sz
    topRect.set(l, t, r, b)
    val shaderTop = LinearGradient(
      l.toFloat(), t.toFloat(), l.toFloat(), b.toFloat(),
      topGradientColors, topGradientStops, Shader.TileMode.CLAMP
    )
    topPaint.shader = shaderTop
  }

  private fun updateBottomGradient() {
    val h = height - paddingTop - paddingBottom
    val sz = bottomSize.coerceAtMost(h)
    val l = paddingLeft
    // The band ends at the bottom padding edge and starts sz above it.
    val t = paddingTop + h - sz
    val r = width - paddingRight
    val b = t + sz
    bottomRect.set(l, t, r, b)
    val shaderBottom = LinearGradient(
      l.toFloat(), t.toFloat(), l.toFloat(), b.toFloat(),
      bottomGradientColors, bottomGradientStops, Shader.TileMode.CLAMP
    )
    bottomPaint.shader = shaderBottom
  }

  override fun dispatchDraw(canvas: Canvas) {
    val w = width
    val h = height
    val drawGradient = topEnabled || bottomEnabled
    // Drawing without the layer avoids an offscreen buffer when nothing would be faded.
    if (visibility != View.VISIBLE || w == 0 || h == 0 || !drawGradient) {
      super.dispatchDraw(canvas)
      return
    }

    if ((dirtyFlags and 0b01) == 0b01) {
      dirtyFlags = dirtyFlags and 0b01.inv()
      updateTopGradient()
    }

    if ((dirtyFlags and 0b10) == 0b10) {
      dirtyFlags = dirtyFlags and 0b10.inv()
      updateBottomGradient()
    }

    // The offscreen layer confines DST_IN to the children's pixels; without it the masks would cut
    // into whatever lies behind this view.
    val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
    super.dispatchDraw(canvas)
    if (topEnabled && topSize > 0) {
      canvas.drawRect(topRect, topPaint)
    }
    if (bottomEnabled && bottomSize > 0) {
      canvas.drawRect(bottomRect, bottomPaint)
    }
    canvas.restoreToCount(count)
  }

  override fun draw(canvas: Canvas) {
    super.draw(canvas)
    // Drawn after super.draw so the scrollbar sits above the faded children and is not itself
    // masked.
    scrollbar?.draw(canvas)
  }

  fun setScrollbarLengths(topLength: Int, bottomLength: Int) {
    if (topSize != topLength) {
      topSize = topLength
      // A length of zero turns that edge off, so dispatchDraw may skip the layer entirely.
      topEnabled = topLength != 0
      dirtyFlags = dirtyFlags or 0b01
    }
    if (bottomSize != bottomLength) {
      bottomSize = bottomLength
      bottomEnabled = bottomLength != 0
      dirtyFlags = dirtyFlags or 0b10
    }
    // The dirty flags can also be set by size or padding changes, so an invalidate here may cover
    // those as well.
    if (dirtyFlags != 0) {
      invalidate()
    }
  }

  override fun drawChild(canvas: Canvas?, child: View?, drawingTime: Long): Boolean {
    return if (overscroll != 0f && canvas != null) {
      val checkpoint = canvas.save()
      val percent = abs(overscroll / maxOverscroll)
      // The translation grows with the overscroll and levels off towards the maximum.
      val translation = if (percent > 1f) {
        // Roughly the curve's value at percent 1, (1.25 - 1) * 0.8 = 0.2, so the offset stays
        // capped beyond the maximum.
        0.19999999f
      } else {
        (percent * 1.25f - percent.pow(1.25f)) * 0.8f
      }
      canvas.translate(0f, maxOverscroll * translation * overscroll.sign)
      val result = super.drawChild(canvas, child, drawingTime)
      canvas.restoreToCount(checkpoint)
      result
    } else {
      super.drawChild(canvas, child, drawingTime)
    }
  }

  /**
   * Animates the overscroll back, starting with the given velocity.
   */
  fun animateOverscroll(velocity: Float) {
    // Nothing to animate when already at rest at zero.
    if (velocity == 0f && overscroll == 0f) return
    overscrollSpring.setStartVelocity(velocity)
    overscrollSpring.setStartValue(overscroll)
    overscrollSpring.start()
  }

  /**
   * Creates a custom EdgeEffectFactory that scrolls the RecyclerView.
   */
  fun createEdgeEffectFactory(): RecyclerView.EdgeEffectFactory =
    ScrollbarEdgeEffectFactory()

  /**
   * Edge effect factory for the ScrollbarView.
   */
  private inner class ScrollbarEdgeEffectFactory : RecyclerView.EdgeEffectFactory() {
    override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect = when (direction) {
      // The bottom edge gets -1 so the absorbed velocity has the opposite sign to a top-edge
      // fling.
      RecyclerView.EdgeEffectFactory.DIRECTION_BOTTOM -> OverscrollEdgeEffect(context, -1f)
      RecyclerView.EdgeEffectFactory.DIRECTION_TOP -> OverscrollEdgeEffect(context, 1f)
      else -> super.createEdgeEffect(view, direction)
    }
  }

  /**
   * Custom EdgeEffect that overscrolls the ScrollbarView.
   */
  private inner class OverscrollEdgeEffect(
    context: Context,
    private val direction: Float,
  ) : EdgeEffect(context) {
    override fun onAbsorb(velocity: Int) {
      // Only flings reaching the edge are handled here; the spring returns the offset to zero.
      animateOverscroll(velocity * direction)
    }

    /**
     * Returning false draws no glow and requests no further frames; the offset translation
     * replaces the effect.
     */
    override fun draw(canvas: Canvas?): Boolean = false

    override fun onPull(deltaDistance: Float, displacement: Float) = Unit
  }
}
