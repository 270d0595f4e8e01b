/*
 * Holds one message (text, timestamp and optional sender) and parses such messages from an array
 * of Bundles. fromBundles keeps only the Bundle entries and passes each to fromBundle, which drops
 * any entry missing "text" or "time". On API 28 and up the sender is read as a framework Person
 * under "sender_person". Below that only a name under "sender" is read and wrapped in a name-only
 * Person.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.Person
import dralalio.launcher.util.SdkLevels

class MessageStyle(
        val text: CharSequence?,
        private val timestamp: Long,
        val sender: Person?
) : Notification.Style() {

    companion object {
        private fun fromBundle(bundle: Bundle): MessageStyle? {
            return try {
                // Both keys must be present, but the text read below can still be null.
                if (bundle.containsKey("text") && bundle.containsKey("time")) {
                    val senderPerson: Person?
                    if (SdkLevels.hasApi28) {
                        val senderFwPerson = bundle.getParcelable<android.app.Person>("sender_person")
                        senderPerson = if (senderFwPerson == null) {
                            null
                        } else {
                            Person.fromAndroidPerson(senderFwPerson)
                        }
                    } else {
                        val senderName = bundle.getCharSequence("sender")
                        senderPerson = if (senderName == null) {
                            null
                        } else {
                            Person.Builder()
                                    .setName(senderName)
                                    .build()
                        }
                    }
                    MessageStyle(
                            bundle.getCharSequence("text"),
                            bundle.getLong("time"),
                            senderPerson
                    )
                } else {
                    null
                }
            } catch (e: ClassCastException) {
                null
            }
        }

        /**
         * Keeps input order. Non-Bundle and unparsable entries are skipped, so an empty array, or
         * one with no valid Bundles, gives an empty list.
         */
        fun fromBundles(messagesParcel: Array<Parcelable>): List<MessageStyle> {
            val numMessages = messagesParcel.size
            // The input size is an upper bound on the result, so the list never needs to grow.
            val messageList = ArrayList<MessageStyle>(numMessages)
            for (i in messagesParcel.indices) {
                if (messagesParcel[i] is Bundle) {
                    val parcel = messagesParcel[i]
                    val message = fromBundle(parcel as Bundle)
                    if (message != null) {
                        messageList.add(message)
                    }
                }
            }
            return messageList
        }
    }

    /**
     * Prefers the Person key over the name. A sender with key "k1" and name "N" gives "k1", so the
     * result is not always a display name.
     */
    fun getSenderName(): CharSequence? {
        return if (this.sender == null) {
            null
        } else {
            if (this.sender.key == null) {
                this.sender.name
            } else {
                this.sender.key
            }
        }
    }

    /**
     * Two messages look different when their text or their sender's name differs.
     */
    override fun areNotificationsVisiblyDifferent(other: Notification.Style?): Boolean {
        // Null or any other style type counts as different. Comparing through toString ignores
        // text styling spans, and the timestamp is never compared.
        return other !is MessageStyle || text?.toString() != other.text?.toString() ||
                sender?.name?.toString() != other.sender?.name?.toString()
    }

    override fun toString(): String {
        return "AAL53xy6dtcgdkQFfw(OQLy2A=$text, OQ7nyQ6pcvk/=$timestamp, PgLkyBiv=$sender)"
    }
}
