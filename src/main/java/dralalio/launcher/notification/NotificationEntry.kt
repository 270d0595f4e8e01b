package dralalio.launcher.notification

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import dralalio.launcher.core.LauncherCore
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Lambda

class NotificationEntry {

    /**
     * The text, size, group and colors are accepted but not stored; a click sends only the target
     * and current chip text.
     */
    private class ChipClickListener(
        private val chip: Chip,
        text: CharSequence,
        textSize: Float,
        chipGroup: ChipGroup,
        colors: ColorStateList,
        private val launcher: LauncherCore,
        private val targetId: ChipTarget
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            launcher.backupHelper.handleChipClick(targetId, chip.text)
        }
    }

    internal class ViewState {
        /**
         * The AtomicBoolean is created on first access and shared by all readers of this state.
         */
        val flag: AtomicBoolean by lazy { AtomicBoolean() }
    }

    private class ChipViewFactory(
        private val context: Context,
        private val launcher: LauncherCore
    ) : Lambda<View>(0), Function0<View> {
        /**
         * Each call creates a new Chip that uses the launcher's typeface.
         */
        override fun invoke(): View {
            val chip = Chip(context)
            chip.typeface = launcher.typefaceHelper.typeface()
            return chip
        }
    }
}
