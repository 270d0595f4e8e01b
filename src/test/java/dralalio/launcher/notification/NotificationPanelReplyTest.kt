package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import dralalio.launcher.R
import dralalio.launcher.StartExample
import app.launcher.ActionsDialog
import dralalio.launcher.Ui
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
// Native graphics: the framework measures app labels with it to tell visible ones.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationPanelReplyTest {

    @Test
    fun aReplyWrittenInTheAppsPanelReachesTheApp() {
        val context = RuntimeEnvironment.getApplication()
        val component = NotificationListener.getComponent(context).flattenToString()
        // Access granted before home starts, so the launcher shows notifications from the start.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", component)
        val root = StartExample.startHome("Chat")
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        // Opens the list of all apps so the Chat row exists.
        StartExample.touchScrollbar(root)

        // Chat posts a message that takes an inline reply; the system offers smart replies.
        val replyIntent = PendingIntent.getBroadcast(context, 0, Intent("test.chat.REPLY"), PendingIntent.FLAG_MUTABLE)
        val input = RemoteInput.Builder("reply_text").setLabel("Reply").build()
        val sbn = TestNotifications.post("test.chat", 1, Notification.Builder(context, "chat")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Ann").setContentText("Coming tonight?")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .addAction(Notification.Action.Builder(null, "Reply", replyIntent).addRemoteInput(input).build()).build())
        shadowOf(listener).addActiveNotification(sbn)
        // The two strings are the ranking's smart replies; they become chips in the panel.
        listener.onNotificationPosted(sbn, TestNotifications.ranking(sbn, listOf("Yes", "No")))
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) {
            // The launcher gathers row changes for 250 ms before it shows them.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Ui.find(root, "Ann") != null
        })

        // The expand button on the app's row opens its panel with the notification in full.
        var row: View = Ui.find(root, "Ann")!!
        // Climb from the title to the ancestor that holds the row's expand button.
        while (row.findViewById<View>(R.id.expand_button) == null) row = row.parent as View
        row.findViewById<View>(R.id.expand_button).performClick()
        val panel = root.findViewById<View>(R.id.notification_reply_root)
        // The panel shows only after it opens and fills, so both its visibility and a chip are
        // polled.
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { panel.visibility == View.VISIBLE && Ui.find(panel, "No") != null })
        // The chips' labels are drawn in the theme's secondary text colour, not a transparent one.
        assertTrue(Ui.find(panel, "No")!!.currentTextColor ushr 24 != 0)

        // A smart reply chip puts its text in the reply field; the user adds to it and sends.
        Ui.click(panel, "Yes")
        val field = root.findViewById<EditText>(R.id.reply_edit_text)
        // A chip fills the field without sending, so the user can still edit.
        assertEquals("Yes", field.text.toString())
        field.append(", at eight")
        root.findViewById<View>(R.id.reply_button_send).performClick()
        // The last reply broadcast, in case earlier ones were sent.
        val sent = shadowOf(context).broadcastIntents.last { it.action == "test.chat.REPLY" }
        assertEquals("Yes, at eight", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("reply_text").toString())

        // Closing the panel lets go of the page's data: nothing keeps observing it.
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val page = core.dialogManager.current as ActionsDialog
        root.findViewById<View>(R.id.dismiss_view).performClick()
        assertTrue(Ui.waitFor(root) { core.dialogManager.current == null })
        // Observers still attached after close would keep the page and its data alive.
        assertFalse(page.replyLiveData.hasObservers() || page.clearAllLiveData.hasObservers())
    }
}
