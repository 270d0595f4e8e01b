package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * A feed's place among the feeds: its source type (favorites, most used, blacklist, ...) and its
 * mode (0 default, 1 action, 2 contextual), and the host that keeps and saves it.
 */
abstract class FeedNode(
    private val host: FeedHost,
    private val app: AppComponent,
    private val sourceType: Int,
    private val mode: Int,
) {
    /**
     * For action and contextual feeds this holds the item or profile id that FeedHost passes in
     * place of a type.
     */
    fun getSourceType(): Int = sourceType

    fun getMode(): Int = mode

    fun getApp(): AppComponent = app

    /** Whether the feed holds any item. */
    abstract val isOccupied: Boolean

    /** The host, whose scope runs the saves. */
    fun getScope(): FeedHost = host
}
