/*
 * Converts each entry via toGroupedEntry, keeping only non-null results, in order.
 */
package dralalio.launcher.notification

internal suspend fun toUpdate(
  entries: ArrayList<NotificationEntry>
) =
  entries.mapNotNull { it.toGroupedEntry() }
