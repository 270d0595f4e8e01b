/*
 * Looks up the view's children by id on every bind rather than holding them, and sets the title,
 * the details and the icon tint from the item.
 */
package app.launcher

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import dralalio.launcher.R

/** Shows one agenda event in a tile_calendar_event view outside the agenda sheet (the onboarding preview). */
class EventPreviewHolder(private val view: View) {
    fun bind(item: CalendarSheetAdapter.EventItem) {
        view.findViewById<TextView>(R.id.header_text_view).text = item.title
        view.findViewById<TextView>(R.id.content_text_view).apply {
            // Null or empty details collapse the line with GONE so it takes no space.
            visibility = if (item.details.isNullOrEmpty()) View.GONE else View.VISIBLE
            text = item.details
        }
        ImageViewCompat.setImageTintList(view.findViewById<ImageView>(R.id.icon_image_view), ColorStateList.valueOf(item.color))
    }
}
