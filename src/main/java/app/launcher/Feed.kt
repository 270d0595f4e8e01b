/*
 * Holds an ordered list of launcher items for one feed, identified by source type and mode. Each
 * add, remove or replace checks item ids and stores the new list in both the plain field and an
 * atomic cache. Mode 0 feeds then tell the app's feed listeners whose canRemoveItem accepts the
 * source type. Adds and replaces also forward items to child feeds. Every change that stores a
 * list ends in saveFeed, which writes on the IO dispatcher when shouldSave allows, and a feed
 * built with source 0 registers itself with the host during construction.
 */
package app.launcher

import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dralalio.launcher.util.logException

open class Feed(
	host: FeedHost,
	app: AppComponent,
	type: Int,
	source: Int,
	private var items: List<ItemInfo> = emptyList()
) : FeedNode(host, app, type, source), Iterable<ItemInfo>, FeedListener {
	private var children: List<Feed>? = null

	/** The action feed (mode 1) of one item, holding the given items. */
	constructor(core: LauncherCore, item: ItemInfo, items: List<ItemInfo>) : this(core.feed, core, item.record.id, 1, items)
	/**
	 * Mirrors items so getCachedItems can read the last stored list; storeItems always updates
	 * both together.
	 */
	private val cachedItems = AtomicReference(items)

	init {
		if (source == 0) {
			host.addItems(this)
		}
	}

	/**
	 * The item list is read before launching, so the background write saves the list as it was at
	 * call time. A list with duplicates makes require throw, which is caught and logged, and then
	 * nothing is written.
	 */
	private fun saveFeed(feed: Feed) {
		if (shouldSave()) {
			val items = feed.getItems()
			"Save feed: $feed".lifecycleLog()
			feed.getScope().launch(Dispatchers.IO) {
				try {
					require(items.distinct().size == items.size)
					feed.getScope().writeFeed(
						feed.getSourceType(),
						feed.getMode(),
						items
					)
				} catch (e: Exception) {
					e.logException()
				}
			}
		}
	}

	/**
	 * Example: items [a, b, c] and toRemove [b, d] give matched [b], so [a, c] is stored,
	 * listeners may get removeItem for b, and the feed is saved. It returns early, with no store
	 * or save, when the feed is empty or nothing matches.
	 */
	private fun removeItemsInternal(
		toRemove: List<ItemInfo>,
		alterListeners: Boolean
	) {
		this.getItems().apply {
			if (isEmpty()) return
			filter {
				toRemove.contains(it)
			}.apply {
				if (isEmpty()) return

				for (item in this) {
					item.requireValidId()
				}

				this@Feed.getItems().filterNot { this.contains(it) }.run {
					storeItems(this)

					// Listeners are told only for mode 0 feeds reached through
					// removeItemsAndNotify.
					if (alterListeners && this@Feed.getMode() == 0) {
						for (item in this@apply) {
							for (listener in getApp().getFeedListeners()) {
								if (listener.canRemoveItem(this@Feed.getSourceType())) {
									listener.removeItem(this@Feed.getSourceType(), item)
								}
							}
						}
					}
					saveFeed(this@Feed)
				}
			}
		}
	}

	private fun storeItems(value: List<ItemInfo>) {
		items = value
		cachedItems.set(value)
	}

	/**
	 * Known mode 0 source types get fixed names; any other mode or type falls back to a label
	 * holding the raw numbers.
	 */
	private fun describe(): String = when (getMode()) {
		0 -> when (getSourceType()) {
			1 -> "Media"
			2 -> "Imported"
			4 -> "Favorites"
			5 -> "Home widget"
			6 -> "Most used"
			7 -> "Most used blacklist"
			9 -> "Blacklist"
			else -> "DefaultFeed(${getSourceType()})"
		}

		1 -> "ActionFeed(${getSourceType()})"
		2 -> "ContextualFeed(${getSourceType()})"
		else -> "Feed(${getMode()}|${getSourceType()})"
	}


	private fun notifyChildrenRemoved(items: List<ItemInfo>) {
		children?.forEach {
			it.removeItemsAndNotify(items)
		}
	}

	fun getItems(): List<ItemInfo> {
		return items
	}

	fun setItems(value: List<ItemInfo>) {
		storeItems(value)
	}

												  /**
												   * Removes the same way but never notifies listeners;
												   * the feed is still saved.
												   */
												  open fun removeItemsQuietly(items: List<ItemInfo>) {
								  removeItemsInternal(items, alterListeners = false)
	}

	override fun removeItemsAndNotify(items: List<ItemInfo>) {
						removeItemsInternal(items, alterListeners = true)
	}

	fun containsItem(item: ItemInfo): Boolean {
		return items.contains(item)
	}

	fun setChildren(value: List<Feed>) {
		children = value
	}

	/**
	 * Items already present are dropped and the rest deduplicated. For example, current [a] plus
	 * [a, b, b] appends only [b]. Nothing is stored, notified or saved when no new item remains.
	 */
	override fun addItems(items: List<ItemInfo>) {
		getItems().apply {
			items.filterNot {
				this.contains(it)
			}.distinct().apply {
				if (isNotEmpty()) {
					for (item in this) {
						item.requireValidId()
					}

					storeItems(getItems() + this)

					if (this@Feed.getMode() == 0) {
						for (item in this@apply) {
							for (listener in getApp().getFeedListeners()) {
								if (listener.canRemoveItem(this@Feed.getSourceType())) {
									listener.insertItem(this@Feed.getSourceType(), item)
								}
							}
						}
					}
					notifyChildrenRemoved(this)

					saveFeed(this@Feed)
				}
			}
		}
	}

	override fun hasItems(): Boolean {
		return items.isNotEmpty()
	}

	override val isOccupied: Boolean
		get() = hasItems()

	/**
	 * Feeds with the same source type are equal whatever their mode or items, and hashCode matches
	 * that.
	 */
	override fun equals(other: Any?): Boolean {
		return other is Feed && other.getSourceType() == getSourceType()
	}

	override fun hashCode(): Int {
		return getSourceType()
	}

	override fun iterator(): Iterator<ItemInfo> {
		return items.iterator()
	}

	fun getCachedItems(): List<ItemInfo> {
		return cachedItems.get() ?: emptyList()
	}

	override fun toString(): String {
		return "${describe()}: $items"
	}

							open fun shouldSave(): Boolean {
						return true
	}

						/**
						 * Stores the deduplicated input as the whole list. Listeners receive the
						 * previous list and the new one, and children get only items that the
						 * previous list lacked.
						 */
						override fun replaceItems(items: List<ItemInfo>) {
						items.apply {
			getItems().run {
				this@apply.distinct().let { target ->
					for (item in target) {
						item.requireValidId()
					}

					storeItems(target)

					if (getMode() == 0) {
						for (listener in getApp().getFeedListeners()) {
							if (listener.canRemoveItem(getSourceType())) {
								listener.applyChanges(
									getSourceType(),
									this@run,
									target
								)
							}
						}
					}
					notifyChildrenRemoved(target.filterNot { targetItem ->
						this.contains(targetItem)
					})
					saveFeed(this@Feed)
				}
			}
		}
	}

										  /**
										   * Gives -1 when the item is absent.
										   */
										  fun indexOfItem(item: ItemInfo): Int {
		return items.indexOf(item)
	}
}
