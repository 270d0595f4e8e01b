/*
 * Suspending wrapper that returns whatever the entry's getViewState call yields.
 */
package dralalio.launcher.notification

internal suspend fun expandedContent(
  entry: NotificationEntry
) =
  entry.getViewState()
