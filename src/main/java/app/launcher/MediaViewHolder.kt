package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import common.ItemStateManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import kotlinx.coroutines.Job

/**
 * The media card: title and artist of the playing track, its artwork, and play/pause and skip
 * buttons. Taps on the card and on each button reach the widget's onClicked.
 */
class MediaViewHolder(core: LauncherCore, stateManager: ItemStateManager, view: View) :
    ItemViewHolderFactory.ItemViewHolder(core, stateManager, view) {
    val title: TextView = view.findViewById(R.id.media_title)
    val subtitle: TextView = view.findViewById(R.id.media_subtitle)
    private val artwork: ImageView = view.findViewById(R.id.media_artwork)
    private val playButton: ImageView = view.findViewById(R.id.action_play)

    /** The artwork load of the track now shown; a rebind cancels the previous one. */
    var artworkJob: Job? = null
        set(value) {
            // The earlier load is cancelled, so its late result cannot overwrite the artwork of a
            // newer track.
            field?.cancel()
            field = value
        }

    init {
        // The three buttons are bound like the card, so their taps reach the widget too.
        stateManager.bindClickListener(this, playButton)
        stateManager.bindClickListener(this, view.findViewById(R.id.action_skip_prev))
        stateManager.bindClickListener(this, view.findViewById(R.id.action_skip_next))
        // The placeholder art is sized to the artwork view, so its size is posted when it changes;
        // posted after the layout pass, since the list may not be told of changes during it.
        artwork.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val change = ContentChange(v.width, v.height)
            // The change is posted only when the size differs from the last one, so equal layouts
            // send no new event.
            if (core.eventBus.contentChange != change) v.post { core.eventBus.setContentChange(change) }
        }
    }

    /** The play/pause button, showing pause while playing and play otherwise. */
    fun artworkView(): ImageView = playButton

    /**
     * This is the pause icon, for the play button while playing.
     */
    fun playingArtwork(): Drawable? = itemView.context.getDrawable(R.drawable.ic_pause_24dp)

    fun placeholderArtwork(): Drawable? = itemView.context.getDrawable(R.drawable.ic_play_24dp)

    fun setArtwork(drawable: Drawable?) {
        artwork.setImageDrawable(drawable)
    }

    /** Artwork that finished loading after the bind. */
    fun updateArtwork(drawable: Drawable?) {
        // The finished job is dropped first. Cancelling a job that has completed does nothing.
        artworkJob = null
        setArtwork(drawable)
    }
}
