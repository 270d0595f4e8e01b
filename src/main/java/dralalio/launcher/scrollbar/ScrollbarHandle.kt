/*
 * Draws the scrollbar's drag bubble. setCurrentSection shows or hides it, setColors repaints it,
 * setSize fixes its size, and onDraw fills a circle with the section's icon or title at its
 * centre.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R

/**
 * The bubble beside the finger while dragging the scrollbar; it shows the section under the finger.
 */
class ScrollbarHandle @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : View(context, attrs) {

  private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textAlign = Paint.Align.CENTER
    textSize = resources.getDimension(R.dimen.primary_text_size)
  }
  private var section: ItemCategory? = null

  /** Shows the given section; null hides the bubble. */
  fun setCurrentSection(section: ItemCategory?) {
    this.section = section
    visibility = if (section == null) INVISIBLE else VISIBLE
    invalidate()
  }

  /** The bubble takes the toolbar's background colour and its letter the foreground colour. */
  fun setColors(background: Int, foreground: Int) {
    bubblePaint.color = background
    textPaint.color = foreground
    invalidate()
  }

  fun setSize(width: Int, height: Int) {
    // A view not yet in a layout has no params, so fresh ones are made here.
    val params = layoutParams ?: ViewGroup.LayoutParams(width, height)
    params.width = width
    params.height = height
    layoutParams = params
  }

  override fun onDraw(canvas: Canvas) {
    val current = section ?: return
    val radius = minOf(width, height) / 2f
    canvas.drawCircle(width / 2f, height / 2f, radius, bubblePaint)
    if (current is ScrollbarItem) {
      // The icon's side is 1.2 times the radius, which is 60% of the bubble's diameter: a 100 px
      // bubble gets a 60 px icon, moved 20 px in from each side.
      val side = (radius * 1.2f).toInt()
      val icon = current.loadIcon(context, side)
      canvas.save()
      canvas.translate((width - side) / 2f, (height - side) / 2f)
      icon.draw(canvas)
      canvas.restore()
    } else {
      // Moving the baseline by half of descent plus ascent (ascent is negative) centres the text
      // vertically on the bubble.
      val y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
      canvas.drawText(current.getTitle().toString(), width / 2f, y, textPaint)
    }
  }
}
