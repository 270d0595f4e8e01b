package app.launcher

import dralalio.launcher.core.SaveSystemComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manager that keeps the most used apps and the high usage count up to date.
 */
class UsageManager(private val launcher: SaveSystemComponent) : ItemBase(arrayOf(9)),
	HomeActionDispatcher.FrameListener {

	private var lastUpdateTime = 0L

	init {
		launcher.eventBus.addFrameListener(this)
		launcher.addFeedListener(this)
	}

	override fun onFrame(time: Long) {
		// Refreshes at most once per TIME_CHECK_INTERVAL of frame time; lastUpdateTime starts at
		// 0, so the first frame always triggers a refresh.
		if (time - lastUpdateTime >= TIME_CHECK_INTERVAL) {
			updateMostUsedApps()
		}
	}

	override fun onFrameEnd() {
	}

	override fun onItemChanged(eventType: Int, item: ItemInfo) {
		super.onItemChanged(eventType, item)
		// Every change of the followed feed (the blacklist) forces a refresh regardless of the
		// interval, and also resets the frame timer.
		updateMostUsedApps()
	}

	override fun onItemsUpdated(
		added: List<ItemInfo>,
		removed: List<ItemInfo>,
		updated: List<ItemInfo>,
	) {
		/* NO-OP */
	}

	fun updateMostUsedApps() {
		// Stamped before the async work starts, so frames arriving while counting is in flight do
		// not launch a second refresh.
		lastUpdateTime = System.currentTimeMillis()
		launcher.launch {
			var usageCounter = UsageCounter(launcher)
			// Counting runs on the IO dispatcher; the preference write and list update that follow
			// run back in the launcher's own scope.
			val result = withContext(Dispatchers.IO) { usageCounter.countHighUsage() }
			with(launcher.preferences.edit()) {
				putInt(PREFERENCE_KEY, result.count)
				apply()
			}
			launcher.feed.mostUsed.setItems(result.apps)
			launcher.feed.notifyChanged()
		}
	}

	companion object {

		private const val PREFERENCE_KEY = "dralalio.launcher.key.HIGH_USAGE_COUNT_v2"
		private const val ONE_MIN = 60L * 1000L
		private const val ONE_HOUR = 60 * ONE_MIN

		/**
		 * The amount of time between updates
		 */
		private const val TIME_CHECK_INTERVAL = 2L * ONE_HOUR
	}
}
