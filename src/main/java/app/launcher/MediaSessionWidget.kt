/*
 * Shows a media session as a home-screen card whose buttons drive the session's transport controls
 * and whose artwork comes from metadata, the notification's large icon, or a placeholder. The
 * MediaController callback keeps the stored description, artwork and playing flag current, then
 * asks the home screen to refresh the card through notifyChanged. ContentChange events from the
 * event bus drop the cached placeholder so it is rebuilt at the new size. bindView fills a
 * MediaViewHolder, and applyArtwork may load the large icon on a background dispatcher. The
 * registrations made in init stay active until onViewRecycled undoes them.
 */
package app.launcher

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.notification.NotificationAccessSettings
import dralalio.launcher.notification.NotificationEntry
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.ViewStyler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MediaSessionWidget(
    launcher: LauncherCore,
    session: NotificationAccessSettings.ControllerEntry
) : AbstractLauncherItem(
    launcher,
    6
), ChoiceItem, Observer<ContentChange> {

    private val mediaController = session.controller()
    private val transportControls = mediaController.transportControls
    private var notification: NotificationEntry = session.notification()
    private var itemSize = 0
    /**
     * Null when the session has no metadata, in which case the title and subtitle are bound as
     * null.
     */
    private var mediaDescription = mediaController.metadata?.description
    private var artworkJob: Job? = null
    /**
     * True while the notification reports a large icon that has not been loaded yet; the load in
     * applyArtwork clears it.
     */
    private var largeIconPending = false
    /**
     * Initializers run in declaration order, so mediaDescription is already set here; the result
     * is null when there is no icon bitmap.
     */
    private var artwork: Drawable? = decodeArtwork(mediaDescription)
    /**
     * Negative, five times the minimum fling velocity: with a minimum of 50 px/s this is -250, and
     * skipTrack flips its sign for forward skips.
     */
    private val skipVelocity =
        -ViewConfiguration.get(launcher.context).scaledMinimumFlingVelocity * 5f
    private var placeholderArtwork: Drawable? = null
    private var artworkDrawable: Drawable? = null
    /**
     * A small negative start velocity makes the button's scale dip slightly before the spring
     * returns it to 1.
     */
    private val pressVelocity =
        -ViewConfiguration.get(launcher.context).scaledMinimumFlingVelocity * 0.05f
    /**
     * Drives scale back to 1; a damping ratio of 0.6 allows a visible overshoot.
     */
    private val pressSpring = SpringForce(1f).apply {
        dampingRatio = 0.6f
        stiffness = 400f
    }
    /**
     * Drives translation back to 0 slowly, with a low bounce.
     */
    private val releaseSpring = SpringForce(0f).apply {
        dampingRatio = SpringForce.DAMPING_RATIO_LOW_BOUNCY
        stiffness = SpringForce.STIFFNESS_LOW
    }
    override val kind = HomeSection.MUSIC_PLAYER

    private val sessionCallback = object : MediaController.Callback() {
        // The description is re-read from the controller rather than taken from the argument, and
        // the artwork is decoded again.
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            mediaDescription = mediaController.metadata?.description
            artwork = decodeArtwork(mediaDescription)
            notifyChanged(contentChanged = false)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            if (state != null) {
                updatePlaybackState(state, startAnimation = true)
            }
        }
    }
    /**
     * Starts as true and keeps that value until init or the callback sees a non-buffering state.
     */
    private var isPlaying: Boolean? = true

    init {
        // The current state is applied without a refresh, before the callback is registered.
        mediaController.playbackState?.let { updatePlaybackState(it, startAnimation = false) }
        mediaController.registerCallback(sessionCallback)
        launcher.eventBus.register(this)
        largeIconPending = notification.hasLargeIcon()
    }

    /**
     * Refreshes only when the flag flips and startAnimation is set. For example, STATE_PAUSED
     * while isPlaying is true sets it to false and refreshes the card. Any state other than
     * STATE_PLAYING or STATE_BUFFERING, such as STATE_STOPPED, counts as not playing.
     */
    private fun updatePlaybackState(state: PlaybackState, startAnimation: Boolean) = state
        .state
        .let { playbackState ->
            // while buffering the previous play/pause state is kept
            if (playbackState != PlaybackState.STATE_BUFFERING) {
                val playing = playbackState == PlaybackState.STATE_PLAYING
                if (isPlaying != playing) {
                    isPlaying = playing
                    if (startAnimation) {
                        notifyChanged(contentChanged = true)
                    }
                }
            }
        }

    private fun notifyChanged(contentChanged: Boolean) {
        controller.homeScreen.updateNotificationCard(this, contentChanged)
    }

    fun getItemSize() = itemSize

    /**
     * The getter returns 3 while the notification is visible and 0 otherwise; the setter stores
     * into super, and the getter does not read that value back.
     */
    override var position: Int
        get() = if (notification.isVisible()) 3 else 0
        set(position) {
            super.position = position
        }

    /**
     * Built lazily at the current ContentChange width and height, then cached until onChanged
     * clears it.
     */
    private fun getPlaceholderArtwork(): Drawable {
        var artwork = placeholderArtwork
        if (artwork == null) {
            val drawable = context.getDrawable(R.drawable.ic_outline_music_note_24px)
            val change = launcher.eventBus.contentChange
            artwork = PlaceholderDrawable(drawable, change.width, change.height, 0.5f)
            placeholderArtwork = artwork
        }
        return artwork
    }

    private fun skipTrack(next: Boolean, view: View) {
        // The direction is flipped in right-to-left layouts: next in RTL gives forward = false, so
        // it skips to the previous track. A forward skip starts with velocity -skipVelocity, which
        // is positive.
        val forward = next xor ViewStyler.isRtl()
        if (forward) {
            transportControls.skipToNext()
        } else {
            transportControls.skipToPrevious()
        }
        SpringAnimation(view, DynamicAnimation.TRANSLATION_X).apply {
            spring = releaseSpring
            setStartVelocity(if (forward) -skipVelocity else skipVelocity)
            animateToFinalPosition(0f)
        }
    }

    override fun onChanged(change: ContentChange) {
        // Clearing the cache forces the next bind to rebuild the placeholder at the new size.
        placeholderArtwork = null
        notifyChanged(contentChanged = false)
    }

    /**
     * Swiping the card away cancels its notification; the card itself goes only when the
     * notification cannot be cancelled.
     */
    override fun onScrolled(dx: Int, dy: Int) {
        if (!notification.cancel(launcher, false)) {
            super.onScrolled(dx, dy)
        }
    }

    override fun onClicked(entry: ItemViewHolderFactory.ItemViewHolder, view: View) {
        when (view.id) {
            R.id.action_play -> {
                // A null flag counts as not playing, so the click sends play.
                if (isPlaying == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }
                SpringAnimation(view, DynamicAnimation.SCALE_X).apply {
                    spring = pressSpring
                    setStartVelocity(pressVelocity)
                    animateToFinalPosition(1f)
                }
                SpringAnimation(view, DynamicAnimation.SCALE_Y).apply {
                    spring = pressSpring
                    setStartVelocity(pressVelocity)
                    animateToFinalPosition(1f)
                }
            }
            // Skips animate the whole item view, not the pressed button.
            R.id.action_skip_prev -> skipTrack(false, entry.itemView)
            R.id.action_skip_next -> skipTrack(true, entry.itemView)
            else -> launchApp(view)
        }
    }

    private fun launchApp(view: View) {
        // Each launch option is tried in turn, and the method stops at the first that reports
        // success.
        if (notification.openContent(launcher, view)) return
        if (AppLauncher.tryLaunchActivity(context, mediaController.sessionActivity, null, view)) return
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(mediaController.packageName)
        AppLauncher.launchIntent(context, intent, view)
    }

    override fun bindView(entry: ItemViewHolderFactory.ItemViewHolder) {
        // Throws IllegalArgumentException for any other holder type.
        require(entry is MediaViewHolder)
        entry.title.text = mediaDescription?.title
        entry.subtitle.text = mediaDescription?.subtitle
        val artworkPlaceholder = if (isPlaying == true) {
            entry.playingArtwork()
        } else {
            entry.placeholderArtwork()
        }
        // The play-state placeholder is shown first; applyArtwork may replace it at once or after
        // the load finishes.
        entry.artworkView().setImageDrawable(artworkPlaceholder)
        applyArtwork(entry)
    }

    /**
     * Undoes both registrations made in init.
     */
    fun onViewRecycled() {
        mediaController.unregisterCallback(sessionCallback)
        launcher.eventBus.unregister(this)
    }

    private fun decodeArtwork(description: MediaDescription?): BitmapDrawable? =
        description?.iconBitmap?.let { BitmapDrawable(context.resources, it) }

    /**
     * Order of preference: artwork from the session metadata, then a large icon from the
     * notification, then the placeholder. The large icon is loaded off the main thread only when
     * largeIconPending says one is pending.
     */
    private fun applyArtwork(entry: MediaViewHolder) {
        // A local copy lets the smart cast survive changes made by the callback.
        val artwork = artwork
        if (artwork != null) {
            entry.setArtwork(artwork)
        } else if (!largeIconPending) {
            entry.setArtwork(artworkDrawable ?: getPlaceholderArtwork())
        } else {
            // The load runs in the launcher's scope, and only getLargeIconDrawable moves to
            // Dispatchers.Default.
            val job = launcher.launch {
                val notification = notification
                val artworkDrawable = withContext(Dispatchers.Default) {
                    notification.getLargeIconDrawable()
                }
                // A cancelled job, for example one cancelled by onNotificationChanged, skips the
                // write so a stale icon is not stored.
                if (isActive) {
                    this@MediaSessionWidget.artworkDrawable = artworkDrawable
                    largeIconPending = false
                    this@MediaSessionWidget.artworkJob = null
                    // The metadata artwork is checked again because it may have arrived during the
                    // load.
                    entry.updateArtwork(
                        this@MediaSessionWidget.artwork ?: artworkDrawable ?: getPlaceholderArtwork()
                    )
                }
            }
            artworkJob = job
            // The job is also kept on the holder, so the holder can reach the load it started.
            entry.artworkJob = job
        }
    }

    /**
     * Metadata artwork takes precedence, so the new notification only matters for artwork when
     * there is none. Any running load is cancelled. If the new notification has a large icon, the
     * refresh rebinds the card and starts a new load; otherwise a previously loaded icon is
     * dropped.
     */
    fun onNotificationChanged(notification: NotificationEntry) {
        this.notification = notification
        if (artwork != null) {
            return
        }
        artworkJob?.cancel()
        largeIconPending = notification.hasLargeIcon()
        if (largeIconPending) {
            notifyChanged(contentChanged = false)
        } else if (artworkDrawable != null) {
            artworkDrawable = null
            notifyChanged(contentChanged = false)
        }
    }

    override fun toString(): String {
        return "AALuxRyTfOAmfV0HaoVaam6CzuU"
    }

    companion object
}
