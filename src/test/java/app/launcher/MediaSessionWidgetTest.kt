/*
 * Checks when the media widget appears on home. It shows only while a media session for the player
 * is active and the player's media notification is posted. Session changes and notification
 * changes both arrive through the same notification listener. After each change the test idles the
 * main looper and then counts widget children on the home screen.
 */
package app.launcher

import android.app.Notification
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.service.notification.NotificationListenerService
import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.TestNotifications
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MediaSessionWidgetTest {

    @Test
    fun anActiveMediaSessionShowsTheMediaWidgetOnHomeUntilItEnds() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Music")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val listener = TestNotifications.connect(core)
        // Counts home children whose kind is the music player section; 0 or 1 is expected at each
        // step.
        fun mediaWidgets() = core.screenController.homeScreen.getChildren().count { (it as? ChoiceItem)?.kind == HomeSection.MUSIC_PLAYER }

        val session = MediaSession(context, "player")
        val controller = MediaController(context, session.sessionToken)
        // The controller gets the same package as the notification, test.music, so the two can be
        // matched.
        shadowOf(controller).setPackageName("test.music")
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
        // The MediaStyle ties this notification to the session's token.
        val playing = TestNotifications.post("test.music", 1, Notification.Builder(context, "media")
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Song")
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)).build())
        listener.onNotificationPosted(playing, TestNotifications.ranking(playing))
        ShadowLooper.idleMainLooper()
        // A posted media notification alone, without an active session, gives no widget.
        assertEquals(0, mediaWidgets())

        listener.onActiveSessionsChanged(mutableListOf(controller))
        ShadowLooper.idleMainLooper()
        assertEquals(1, mediaWidgets())

        // Playback ends: the session goes and the widget with it.
        listener.onActiveSessionsChanged(mutableListOf())
        ShadowLooper.idleMainLooper()
        assertEquals(0, mediaWidgets())

        // With the session active, the player's notification going or coming takes the widget along.
        listener.onActiveSessionsChanged(mutableListOf(controller))
        ShadowLooper.idleMainLooper()
        assertEquals(1, mediaWidgets())
        // Removing the notification while the session stays active is enough to remove the widget;
        // posting it again brings the widget back.
        listener.onNotificationRemoved(playing, TestNotifications.ranking(playing), NotificationListenerService.REASON_APP_CANCEL)
        ShadowLooper.idleMainLooper()
        assertEquals(0, mediaWidgets())
        listener.onNotificationPosted(playing, TestNotifications.ranking(playing))
        ShadowLooper.idleMainLooper()
        assertEquals(1, mediaWidgets())
    }
}
