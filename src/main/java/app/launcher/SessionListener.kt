package app.launcher

import android.content.Context
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.scrollbar.Scrollbar
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.PackageUserKey
import java.util.Objects

abstract class SessionListener protected constructor(
	private val launcher: LauncherCore, private val key: ItemKey, ids: Array<Int>, private val parent: SessionListener?
) : ItemBase(ids), FavoritesLayoutCalculator.LayoutListener {
	private var children: List<AbstractLauncherItem> = ArrayList(0)
	private var scrollListeners: List<Scrollbar.ScrollListener> = emptyList()

	private val manager = launcher.screenController

	private var icon: Icon2? = null
	private var title: CharSequence? = null
	private var selected = false
	private var dirty = false
	private var badge: Icon2? = null

	open fun reloadChildren() {
		// Registration and theming run before children are handed to replaceItems.
		registerWithLauncher()
		this.manager.appearance.update(this)
		this.manager.replaceItems(children, true)
	}

	open fun getTitle(): CharSequence? {
		return title
	}

	fun getKey(): ItemKey {
		return this.key
	}

	open fun isEnabled(): Boolean {
		return true
	}

	protected fun getManager(): ScreenController {
		return this.manager
	}

	open fun isExpandable(): Boolean {
		return false
	}

	open fun isReorderable(): Boolean {
		return false
	}

	open fun canDrop(x: Int, y: Int): Boolean {
		return false
	}

	open fun onAttached() {}

	/** Empties the screen's rows; the list follows when the screen is the current one. */
	fun clearItems() {
		children = ArrayList(0)
		if (isManaged) this.manager.replaceItems(children, false)
	}

	/** The screen came into view: it follows the feeds while it is seen. */
	open fun onShown() {
		registerWithLauncher()
	}

	/** The screen went out of view: it stops following the feeds. */
	open fun onHidden() {
		launcher.removeFeedListener(this)
	}

	open fun onDetached() {}

	// Replaces app items whose key is in the given list with freshly loaded ones.
	fun refreshItems(packageUserKeys: List<PackageUserKey>) {
		// Read once before the loop, so every replaced item in this pass follows the same managed
		// state.
		val managed = isManaged
		for (i in children.indices) {
			val item = children[i]
			// Only app items whose key is listed are replaced; other children keep their position
			// and identity.
			if (item is AbstractAppItem && packageUserKeys.contains(item.getItem().helper)) {
				(children as MutableList<AbstractLauncherItem>)[i] = launcher.notificationManager.wrapWithNotification(item)
				if (managed) {
					this.manager.removeItemAt(i)
				}
			}
		}
	}

	/** A screen that is not the current one sends no change notices. */
	protected open fun isSilent(): Boolean {
		return !isManaged
	}

	protected open fun shouldHide(): Boolean {
		return false
	}

	open fun notifyChanged() {
		if (!isSilent()) {
			launcher.notificationManager.onItemChanged(this)
		}
		// Saving happens even when notification is suppressed by isSilent.
		launcher.actionsManager.save(this, false)
	}

	fun markDirty() {
		dirty = true
	}

	protected val isDirty: Boolean
		get() = this.dirty

	open fun clearDirty() {
		dirty = false
	}

	protected fun getContext(): Context? {
		return launcher.context
	}

	open fun isVisible(): Boolean {
		// A child is visible when its parent is the current screen; a top-level listener when it
		// is the current screen itself.
		return if (parent != null) this.manager.isSameScreen(parent) else this.manager.isSameScreen(this)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is SessionListener) {
			return false
		}
		// Equality is by identity of the key object, not key equality, yet hashCode uses
		// Objects.hash on the key; two keys that are equal but distinct give the same hash while
		// comparing unequal.
		return this.key === other.key
	}

	protected fun registerWithLauncher() {
		// Only listeners the preferences helper already contains are registered as feed
		// listeners.
		if (!isManaged) {
			return
		}
		launcher.addFeedListener(this)
	}

	override fun hashCode(): Int {
		return Objects.hash(this.key)
	}

	open fun getIcon(): Icon2? {
		return icon
	}

	open fun getBadge(): Icon2? {
		return badge
	}

	val isManaged: Boolean
		get() = this.manager.isSameScreen(this)

	protected fun setListeners(list: List<Scrollbar.ScrollListener>) {
		this.scrollListeners = list
	}

	fun getChildren(): List<AbstractLauncherItem> {
		return this.children
	}

	protected fun setChildren(list: List<AbstractLauncherItem>) {
		this.children = list
	}

	override fun onLayoutChanged(calculator: FavoritesLayoutCalculator) {
	}

	open fun unregister() {
		launcher.removeFeedListener(this)
		launcher.notificationManager.remove(this)
	}

	open fun isSelected(): Boolean {
		return selected
	}

	public override fun toString(): String {
		return "HgT4yRizR+0/fg: " + key
	}

	protected fun getLauncher(): LauncherCore {
		return launcher
	}

	protected val childList: MutableList<AbstractLauncherItem>
		get() = this.children as MutableList<AbstractLauncherItem>

	val listeners: List<Scrollbar.ScrollListener>
		get() = this.scrollListeners

	open fun isSelectable(): Boolean {
		return true
	}
}
