/*
 * Models a launcher item that is tied to a saved record id and a package/user key. It holds a
 * title, sort name, category, position, page index and an icon that is loaded lazily. Subclasses
 * call bind to fill this state from data whose id must match the record; until then, reading
 * title, sortName or category (and so getLabel or toString) throws. loadImageAsync builds the icon
 * once with preparePreview on the IO dispatcher and caches it, and canConfig reports whether that
 * cache is filled. Equality and hashing rest on the record alone, and the companion picks one of
 * two comparators from a preference.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.savesystem.sql.ItemInfoId
import dralalio.launcher.scrollbar.ItemCategory
import dralalio.launcher.util.LaunchOptionsUtil
import dralalio.launcher.util.PackageUserKey
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ItemInfo(
    protected val host: AppComponent,
    val helper: PackageUserKey,
    private val infoId: ItemInfoId,
) : LauncherItem {
    /**
     * Read once from host when the item is constructed.
     */
    protected val context: Context = host.context

    override val isShortcut: Boolean
        get() = false

    abstract val isSupported: Boolean

    abstract override fun preparePreview(): Drawable

    abstract fun open(
        controller: LauncherCore,
        view: View? = null,
        options: AbstractLauncherItem? = null,
        bundle: Bundle? = LaunchOptionsUtil.fromView(view),
    )

    /**
     * loadImageAsync also uses this as its cache check, so an item becomes configurable only once
     * its icon is loaded.
     */
    override fun canConfig(): Boolean {
        return isImageLoaded
    }

    /**
     * The base item has no configuration, so any subclass that supports it must override this.
     */
    open fun onConfigClicked(controller: LauncherCore) {
        throw UnsupportedOperationException()
    }

    open fun onLaunchPrepared(controller: LauncherCore, sourceBounds: Rect, opts: Bundle) {}

    /** The detail panel's remove action: a pinned shortcut is unpinned, an app is handed to the system's uninstaller. */
    fun unpinOrUninstall(controller: LauncherCore) {
        if (this is ShortcutCreateEvent) {
            controller.uiShortcutManager.unpinShortcut(this)
        } else {
            // ACTION_DELETE with a package URI asks the system to uninstall the app, and
            // EXTRA_USER aims that at the item's profile. FLAG_ACTIVITY_NEW_TASK lets the activity
            // start from a context that is not an activity.
            controller.context.startActivity(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", helper.packageName, null))
                .putExtra(Intent.EXTRA_USER, helper.user).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private var image: Drawable? = null

    private var isImageLoaded: Boolean = false

    /**
     * These are atomic holders, so the comparators read the latest values written by setPosition
     * and bind.
     */
    private val position = AtomicInteger()
    private val pageIndex = AtomicInteger()
    /**
     * Holds the earliest time the next update may run, not the time of the last update.
     */
    private var lastUpdate = 0L

    lateinit var title: String
        private set

    lateinit var sortName: String
        private set

    lateinit var category: ItemCategory
        private set

    override fun getIcon(): Drawable? {
        return image
    }

    override fun getLabel(): String {
        return title
    }

    val record: ItemInfoId
        get() = infoId

    val helperKey: String
        get() = helper.packageName

    open val isAvailable: Boolean
        get() = true

    fun getRecordType(): Int {
        return infoId.type
    }

    /**
     * Throws IllegalStateException when the record id is 0, and returns this so calls can be
     * chained.
     */
    fun requireValidId(): ItemInfo {
        check(infoId.id != 0) { "ItemInfo ID is 0" }
        return this
    }

    fun setPosition(position: Int) {
        this.position.set(position)
    }

    // Allows an update at most once every 30 minutes.
    fun tryUpdate(now: Long): Boolean {
        // With now=1000, the call passes and lastUpdate becomes 1,801,000. A call at 1,800,999
        // then returns false, and one at 1,801,000 returns true.
        if (now < lastUpdate) {
            return false
        }
        lastUpdate = now + (30 * 60 * 1000L)
        return true
    }

    fun getPosition(): Int {
        return position.get()
    }

    fun getPageIndex(): Int {
        return pageIndex.get()
    }

    protected fun launch(controller: LauncherCore, opts: AbstractLauncherItem) {
        host.analytics.logLaunch(controller, this, opts)
    }

    fun loadImageAsync(callback: ImageCallback) {
        // When the icon is cached, the callback runs at once on the caller's thread and no
        // coroutine starts.
        if (canConfig()) {
            callback.onImageReady(getIcon())
            return
        }

        // The job is handed to callback.track. If the job has been cancelled, the isActive check
        // keeps it from calling back.
        callback.track(
            host.launch {
                // preparePreview runs on the IO dispatcher, and the result is stored back in
                // host's coroutine context.
                setImage(withContext(Dispatchers.IO) { preparePreview() })
                setImageLoaded(true)
                if (isActive) {
                    callback.onImageReady(getIcon())
                }
            },
        )
    }

    /** Shows this item's icon in the holder, loading it first when needed. */
    fun bindHolder(holder: BaseItemView) {
        loadImageAsync(holder)
    }

    open fun setImage(image: Drawable?) {
        this.image = image
    }

    open fun setImageLoaded(loaded: Boolean) {
        isImageLoaded = loaded
    }

    protected fun bind(
        id: Int,
        title: String,
        sortName: String,
        image: Drawable?,
        gravity: Int,
        category: ItemCategory,
        position: Int,
        pageIndex: Int,
    ) {
        // Guards against filling this item with another record's data; a mismatch throws
        // IllegalArgumentException.
        require(id == infoId.id) { "id doesn't match: $id vs ${infoId.id}" }

        this.title = title
        this.sortName = sortName
        this.category = category
        this.position.set(position)
        this.pageIndex.set(pageIndex)

        setImage(image)
        // A null image leaves the item unloaded, so a later loadImageAsync still builds the icon.
        setImageLoaded(getIcon() != null)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemInfo) return false

        // Items with equal records are equal even if their titles, positions or icons differ.
        return this.infoId == other.infoId
    }

    override fun hashCode(): Int {
        return infoId.hashCode()
    }

    override fun toString(): String {
        return "$title($infoId)"
    }

    /** The kinds of saved items. */
    enum class SlotKind {
        APP,
        SHORTCUT,
        WIDGET,
        SESAME,
    }

    companion object {
        /**
         * Orders by category ascending, then position descending, then page index descending, then
         * sortName ascending, then record id descending. For example, in one category, positions 5
         * and 2 give 2-5=-3, so the item at 5 comes first.
         */
        private val smartComparator = object : Comparator<ItemInfo> {
            override fun compare(lhs: ItemInfo, rhs: ItemInfo): Int {
                val catDiff = lhs.category.compareTo(rhs.category)
                if (catDiff != 0) {
                    return catDiff
                }

                val posDiff = rhs.getPosition() - lhs.getPosition()
                if (posDiff != 0) {
                    return posDiff
                }

                val pageDiff = rhs.getPageIndex() - lhs.getPageIndex()
                if (pageDiff != 0) {
                    return pageDiff
                }

                val nameDiff = lhs.sortName.compareTo(rhs.sortName)
                if (nameDiff != 0) {
                    return nameDiff
                }

                return rhs.record.id - lhs.record.id
            }
        }

        /**
         * Same as the smart order without the position and page steps: category, then sortName,
         * then higher record id first.
         */
        private val nameComparator = object : Comparator<ItemInfo> {
            override fun compare(lhs: ItemInfo, rhs: ItemInfo): Int {
                val catDiff = lhs.category.compareTo(rhs.category)
                if (catDiff != 0) {
                    return catDiff
                }

                val nameDiff = lhs.sortName.compareTo(rhs.sortName)
                if (nameDiff != 0) {
                    return nameDiff
                }

                return rhs.record.id - lhs.record.id
            }
        }

        fun getSortComparator(component: AppComponent): Comparator<ItemInfo> {
            // The smart order is used when the preference is unset.
            return if (component.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)) {
                smartComparator
            } else {
                nameComparator
            }
        }
    }
}
