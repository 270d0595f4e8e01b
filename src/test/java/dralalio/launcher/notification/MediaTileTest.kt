/*
 * Plays a track in a fake player and checks the home screen's media tile. Notification access is
 * granted in secure settings and a listener service is connected by hand. A media notification
 * tied to a session is posted, while a shadowed MediaController reports title, artist and the
 * playing state. The tile must show the title and artist, and its play and skip buttons must reach
 * the controller's transport controls.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Native graphics: the framework measures app labels with it to tell visible ones.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTileTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Polls the screen until some view shows the text, and gives false if none ever does.
     */
    private fun shows(root: View, text: String) = Ui.waitFor(root) { Ui.find(root, text) != null }

    @Test
    fun theMediaTileShowsThePlayingSessionAndControlsIt() {
        val component = NotificationListener.getComponent(context).flattenToString()
        // The listener's flattened component becomes the only enabled listener, which grants
        // access.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", component)
        val root = StartExample.startHome("Music")
        // Robolectric builds the service, and its callbacks are called by hand below instead of by
        // the system.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()

        // A player app plays "Blue Song" and shows its media notification.
        val session = MediaSession(context, "music")
        val controller = MediaController(context, session.sessionToken)
        // Shadow setters give the controller the package, metadata and state a real player would
        // report.
        shadowOf(controller).setPackageName("test.music")
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Band").build())
        // Playing at position 0 and speed 1. In this state a click on action_play is expected to
        // send pause.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // The MediaStyle carries the session token that ties the notification to the session.
        val media = TestNotifications.post("test.music", 1, Notification.Builder(context, "music")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Blue Song")
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)).build())
        // Added to the shadow's active list, so a read of active notifications finds it, then
        // delivered with a ranking that lists it.
        shadowOf(listener).addActiveNotification(media)
        listener.onNotificationPosted(media, TestNotifications.ranking(media))
        Ui.idle(root, 500)
        // The controller is registered with the session manager only after the post and an idle.
        shadowOf(context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(controller)

        // On failure the message lists the labels on screen.
        assertTrue(StartExample.labels(root).toString(), shows(root, "Blue Song"))
        assertTrue(StartExample.labels(root).toString(), shows(root, "The Band"))
        val controls = shadowOf(controller.transportControls)
        root.findViewById<View>(R.id.action_play).performClick()
        // lastPerformedAction holds the latest transport call and is read after each click.
        assertEquals(PlaybackState.ACTION_PAUSE, controls.lastPerformedAction)
        root.findViewById<View>(R.id.action_skip_next).performClick()
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, controls.lastPerformedAction)
    }
}
