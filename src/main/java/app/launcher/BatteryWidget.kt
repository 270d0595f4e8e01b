package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * The glance header's battery entry: follows the system's battery broadcasts and republishes the
 * header when the charge level or charging state changes.
 */
class BatteryWidget(private val presenter: AtAGlancePresenter, private val eventBus: HomeActionDispatcher,
                    private val context: Context) : BroadcastReceiver() {
    data class BatteryState(val level: Int, val charging: Boolean)

    private var state: BatteryState? = null

    init {
        // The broadcast is sticky: the current state comes back at once.
        context.registerReceiver(this, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { update(it) }
    }

    fun getState(): BatteryState? = state

    /**
     * Unregistering a receiver twice throws, so this may run only once.
     */
    fun release() {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) = update(intent)

    private fun update(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        // Level scaled to a percent: level 45 at scale 50 gives 90. A missing level or a scale of
        // 0 or less gives null.
        val newState = if (level < 0 || scale <= 0) null else BatteryState(level * 100 / scale,
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
        // Only a change republishes; repeated broadcasts with the same state are dropped.
        if (newState != state) {
            state = newState
            presenter.publishInfo()
        }
    }
}
