/*
 * Holds the connected accessibility service in a static field so other code can ask it to lock the
 * screen through a global action.
 */
package dralalio.launcher.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class LockScreenService : AccessibilityService() {

	companion object {
		private var instance: LockScreenService? = null

		@JvmStatic
		fun getInstance(): LockScreenService? {
			return instance
		}
	}

	override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

	override fun onInterrupt() {}

	override fun onServiceConnected() {
		instance = this
	}

	fun lockScreen(): Boolean {
		return performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
	}

	override fun onUnbind(intent: Intent?): Boolean {
		// Clearing here makes getInstance return null once the system unbinds the service.
		instance = null
		return false
	}
}
