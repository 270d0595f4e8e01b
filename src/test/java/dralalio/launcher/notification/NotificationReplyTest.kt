/*
 * Checks that a messaging notification's reply action, as the launcher builds it into a view
 * state, carries the ranking's smart replies and sends typed text back through the notification's
 * own RemoteInput. The test installs a chat app and connects a listener through TestNotifications.
 * It posts a notification with smart replies in its ranking and idles the main looper so the
 * launcher's notification manager holds the entry before its group is read. It then sends a reply,
 * cancels the PendingIntent to see a failed send reported, and posts a second notification whose
 * only input is fixed choices to see that no reply action is made.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Process
import dralalio.launcher.InstalledApps
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.PackageUserKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationReplyTest {

    @Test
    fun smartAndInlineRepliesGoThroughTheNotificationsRemoteInput() {
        val context = RuntimeEnvironment.getApplication()
        InstalledApps.install(context, "Chat")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val listener = TestNotifications.connect(core)
        // Mutable, so the reply text can be added to the intent when it is sent.
        val replyIntent = PendingIntent.getBroadcast(context, 0, Intent("test.chat.REPLY"), PendingIntent.FLAG_MUTABLE)
        val input = RemoteInput.Builder("reply_text").setLabel("Reply").build()
        val notification = Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Ann").setContentText("Coming tonight?").setCategory(Notification.CATEGORY_MESSAGE)
            .addAction(Notification.Action.Builder(null, "Reply", replyIntent).addRemoteInput(input).build())
            .build()
        val sbn = TestNotifications.post("test.chat", 1, notification)
        // Four smart replies come with the ranking, but the check below expects only the first
        // three, so the fourth shows the cap.
        listener.onNotificationPosted(sbn, TestNotifications.ranking(sbn, listOf("Yes", "No", "Maybe", "Later")))
        // Idling runs the work queued on the main looper, so the entry is in place before groupFor
        // reads it.
        ShadowLooper.idleMainLooper()

        // The group key is the posting package plus the current user, the same user
        // TestNotifications.post puts on the notification; single() also checks that the group
        // holds exactly one notification.
        val entry = core.notificationManager.groupFor(PackageUserKey("test.chat", Process.myUserHandle()))!!.notifications().single()
        val reply = entry.getViewState().replyAction!!
        // The system's smart replies are offered as chips, at most three.
        assertEquals(listOf("Yes", "No", "Maybe"), reply.replies.map { it.toString() })
        assertEquals("Reply", entry.getViewState().actions.first().text.toString())

        assertTrue(reply.send(core, "On my way"))
        // Robolectric records sent broadcasts instead of delivering them; the last one with the
        // reply action is the one just sent.
        val sent = shadowOf(context).broadcastIntents.last { it.action == "test.chat.REPLY" }
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("reply_text").toString())

        // An app that withdrew its reply intent gets nothing, and the send reports it.
        replyIntent.cancel()
        assertFalse(reply.send(core, "Too late"))

        // An action that takes only fixed choices is no inline reply.
        val choicesOnly = RemoteInput.Builder("choice").setChoices(arrayOf("Yes", "No")).setAllowFreeFormInput(false).build()
        // Same package but id 2, so it gets its own key and joins the chat group next to the first
        // notification rather than replacing it.
        val poll = TestNotifications.post("test.chat", 2, Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Poll").addAction(Notification.Action.Builder(null, "Vote", PendingIntent.getBroadcast(context, 1, Intent("test.chat.VOTE"), PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(choicesOnly).build()).build())
        listener.onNotificationPosted(poll, TestNotifications.ranking(poll))
        ShadowLooper.idleMainLooper()
        // The group now holds two entries, so the poll is picked by its key rather than by
        // position.
        val pollEntry = core.notificationManager.groupFor(PackageUserKey("test.chat", Process.myUserHandle()))!!.notifications().first { it.getKey() == poll.key }
        assertNull(pollEntry.getViewState().replyAction)
    }
}
