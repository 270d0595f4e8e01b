package app

/**
 * What a row of the actions dialog shows.
 */
enum class DataItem {
    /**
     * The only kind of row this enum offers: a notification.
     */
    NOTIFICATION
}
