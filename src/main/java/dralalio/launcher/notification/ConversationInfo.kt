/*
 * Groups the messages of one conversation under an optional title, with the sender fixed from the
 * message given to the constructor. The init block stores that first message and addMessage
 * appends later ones in call order, so messages is never empty. The messages property returns the
 * backing list itself, so later addMessage calls show through it. createAvatarDrawable builds an
 * avatar from that first sender only.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import app.launcher.LetterIconDrawable

class ConversationInfo(
        private val conversationTitle: CharSequence?,
        style: MessageStyle
) {
    companion object

    /**
     * Six is only the starting capacity; the list grows past it as needed.
     */
    private val messageList = ArrayList<MessageStyle>(6)

    val messages: List<MessageStyle>
        get() = this.messageList

    /**
     * Set once from the constructor's style; messages added later never change it.
     */
    val sender: Person? = style.sender

    /**
     * Runs after messageList is initialised above, which addMessage needs.
     */
    init {
        this.addMessage(style)
    }

    // Uses the sender's icon, otherwise a letter icon built from the sender's name
    fun createAvatarDrawable(context: Context, size: Int): Drawable? {
        val sender = this.sender
        if (sender != null) {
            val icon = sender.icon
            if (icon != null) {
                val iconDrawable = icon.loadDrawable(context)
                if (iconDrawable != null) {
                    return iconDrawable
                }
            }
            val senderName = sender.name
            // An empty name is skipped because first() throws on an empty sequence.
            if (senderName?.isNotEmpty() == true) {
                return LetterIconDrawable(
                        context,
                        senderName.first(),
                        ContextCompat.getColor(context, R.color.on_background_dark),
                        size
                )
            }
        }
        // Reached when there is no sender, or the sender has neither a loadable icon nor a
        // non-empty name.
        return null
    }

    fun addMessage(style: MessageStyle) {
        this.messageList.add(style)
    }

    override fun toString(): String {
        return "AAL53xy6dtM9dEEU(JgLz=$conversationTitle, PgLkyBiv=$sender, IAL53xy6duc=$messageList)"
    }
}
