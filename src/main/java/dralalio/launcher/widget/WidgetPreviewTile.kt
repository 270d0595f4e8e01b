/*
 * Inflates the primary widget preview tile layout and wraps it in a text-and-icon button whose
 * taps go to the item state manager. bind fills the title, the main icon, the secondary icon and
 * the content text. clear empties the tile so that a reused tile shows nothing from its earlier
 * binding.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import common.ItemStateManager
import app.launcher.TextIconButton
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore

class WidgetPreviewTile(core: LauncherCore, stateManager: ItemStateManager, group: ViewGroup) :
        TextIconButton(
                core,
                stateManager,
                LayoutInflater.from(group.context).inflate(R.layout.tile_widget_preview_primary,
                        group, false),
                false) {

    private val iconView = itemView.findViewById<ImageView>(R.id.secondary_icon_image_view)
    private val contentTextView: TextView = itemView.findViewById(R.id.content_text_view)

    init {
        // The tile takes taps only (no long press): a tap adds its widget (WidgetPreviewItem).
        stateManager.bindClickListener(this, itemView)
    }

    /** The image view that shows the widget preview; its height follows the widget's shape. */
    fun getPreviewView(): ImageView = itemView.findViewById(R.id.item_icon)

    /**
     * The secondary icon and the content go to this tile's own views, while the title and the main
     * icon go through the base button.
     */
    fun bind(title: CharSequence?, content: CharSequence?, icon: Drawable?,
            secondaryIcon: Drawable?) {
        iconView.setImageDrawable(secondaryIcon)
        contentTextView.text = content
        super.setTextAndIcon(title, icon)
    }

    /**
     * A reused tile would otherwise keep the secondary icon and content text of the item it showed
     * before.
     */
    fun clear() {
        iconView.setImageDrawable(null)
        contentTextView.text = ""
        super.isTextAndIconSet("", null)
    }
}
