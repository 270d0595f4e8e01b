/*
 * Builds Long keys for several item kinds, tagging each kind with a distinct value above bit 32,
 * either OR-ed in as a flag or added as a base to an enum ordinal. Out-of-range indices and fresh
 * ids come from atomic counters instead.
 */
package dralalio.launcher.util

import app.launcher.ItemInfo
import app.launcher.PromptKind
import app.launcher.MenuItem2
import dralalio.launcher.scrollbar.SectionType
import java.util.concurrent.atomic.AtomicLong

object KeyEncoder {

    // <flags> <page:16> <slot:16>
    private const val APP_SLOT_KEY_FLAG: Long = 0x0_0001_0000_0000L
    private const val COUNTER_IDX_FLAG: Long = 0x0_0003_0000_0000L
    private const val APP_SLOT_FLAGGED_KEY_FLAG: Long = 0x0_0002_0000_0000L
    private const val APP_MONITOR_KEY_FLAG: Long = 0x0_0004_0000_0000L

    // <base> + <ordinal>
    private const val KIND_KEY: Long = 0x7_0000_0000L
    private const val CATEGORY_KEY: Long = 0x5_0000_0000L
    private const val SCROLLBAR_KEY: Long = 0x6_0000_0000L

    private val idCounter = AtomicLong()
    // fallback keys for indices that cannot be encoded directly
    private val sessionCounter = AtomicLong(0x9_0000_0000)

    /**
     * The record type sits at bit 16 and up, added to the id, e.g. id 5 with type 2 gives 5 +
     * 0x20000 = 0x20005.
     */
    fun slotBase(record: ItemInfo): Long {
        return record.record.id.toLong() + (record.record.type.toLong() shl 16)
    }

    fun encodeSlotFlagged(record: ItemInfo): Long =
        slotBase(record) or APP_SLOT_FLAGGED_KEY_FLAG

    fun encodeIndex(index: Int): Long =
        index.toLong().let { if (it < 0L || it >= 0x1_0000_0000L) nextIndex() else it or COUNTER_IDX_FLAG }

    fun encodeSetting(function: MenuItem2.MenuAction): Long =
        (function.ordinal.toLong() or APP_MONITOR_KEY_FLAG)

    /**
     * Enum keys add the ordinal to a per-enum base, so the kind with ordinal 2 becomes
     * 0x7_0000_0002.
     */
    fun encodeKind(kind: ItemInfo.SlotKind): Long = kind.ordinal + KIND_KEY
    fun encodeCategory(category: PromptKind): Long = category.ordinal + CATEGORY_KEY
    fun encodeScrollbar(function: SectionType): Long = function.ordinal + SCROLLBAR_KEY

    fun encodeCounterFlag(record: ItemInfo): Long =
        slotBase(record) or APP_SLOT_KEY_FLAG

    /**
     * Both counters are atomic, so concurrent callers each get a distinct value, and idCounter
     * starts from 0.
     */
    fun nextId(): Long = idCounter.andIncrement
    fun nextIndex(): Long = sessionCounter.andIncrement
}
