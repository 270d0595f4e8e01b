/*
 * Shows a list dialog of icon packs that either switches the launcher-wide icon pack or picks a
 * custom icon for one item, depending on whether the model carries a target item. The dialog
 * installs an adapter over the model's pack list. The adapter binds each row, loads its icon in a
 * coroutine and caches it by position. Its click listener passes the chosen pack to the icon
 * managers and then asks the dialog to reload its model. The package names "~none~", "~dots~" and
 * "~reset~" are handled as special entries rather than looked up as installed packages.
 */
package dralalio.launcher.icon

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ItemViewHolderFactory
import app.launcher.ItemClickHandler
import app.launcher.LaunchItem
import app.launcher.ScaledDrawable
import app.launcher.TextIconButton
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.ListDialog
import dralalio.launcher.util.createThemeDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class IconPackDialog(host: DialogHost, model: IconPackPage, id: Int) : ListDialog<IconPackPage>(host, model, id) {
    private val adapter = IconPackAdapter(model, host, this)

    init {
        recyclerView.adapter = adapter
        bottomButton.let { view ->
            val text = context.getString(R.string.dialog_button_get_more_icon_packs)
            // The bottom button is shown only when the localized string is non-empty, so the
            // button can be hidden through resources alone.
            if (!text.isNullOrEmpty()) {
                view.visibility = View.VISIBLE
                view.text = text
            } else {
                view.visibility = View.GONE
            }
            // The model is reloaded before the get-more dialog is shown.
            view.setOnClickListener {
                reloadModel()
                core.iconPackManager.showGetMoreIconPacksDialog(core)
            }
        }
    }

    /**
     * The entry animation starts only after the base class has handled window insets.
     */
    override fun onInsetsApplied() {
        super.onInsetsApplied()
        animateIn()
    }

    class IconPackAdapter(
        model: IconPackPage, host: DialogHost, private val dialog: IconPackDialog
    ) : RecyclerView.Adapter<IconPackAdapter.IconPackViewHolder>(), ItemClickHandler {
        private val host = host.component

        private val packageManager = this.host.context.packageManager

        /**
         * The pack list, selected name and target item are read once here, so later changes to the
         * model object are not seen by this adapter.
         */
        private val packs = model.items

        private val selectedPackName = model.selectedPackName

        private val targetItem = model.targetItem

        /**
         * Holds one icon per row, indexed by adapter position; null means the icon is not loaded
         * yet or none was found.
         */
        private val iconDrawables = arrayOfNulls<Drawable>(packs.size)

        private val iconSize = this.host.context.resources.getDimensionPixelSize(R.dimen.app_icon_size)

        override fun getItemCount(): Int {
            return packs.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): IconPackViewHolder {
            val layout = R.layout.tile_selectable
            return IconPackViewHolder(host, this, LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        override fun onBindViewHolder(holder: IconPackViewHolder, position: Int) {
            val pack = packs[position]
            holder.textView.text = pack.label
            // A load starts only when the holder says it is not already showing this position's
            // cached drawable, so rebinding a loaded row does no work.
            if (!holder.isIconSet(iconDrawables[position])) {
                holder.launchJob(host.launch {
                    val context = holder.itemView.context
                    val icon = when (pack.packageName) {
                        "~none~" -> {
                            createThemeDrawable(context, context.getDrawable(R.drawable.ic_block_white_24dp))
                        }
                        "~dots~" -> {
                            context.getDrawable(R.drawable.ic_dots_icon_pack)
                        }
                        "~reset~" -> {
                            createThemeDrawable(context, context.getDrawable(R.drawable.ic_outline_replay_24dp))
                        }
                        else -> {
                            // Package lookup runs on the IO dispatcher. A pack whose package is
                            // not installed gives a null icon instead of an error.
                            withContext(Dispatchers.IO) {
                                val defaultDrawable = try {
                                    packageManager.getApplicationIcon(pack.packageName)
                                } catch (_: PackageManager.NameNotFoundException) {
                                    null
                                }
                                // The app icon is wrapped with a scale factor that IconScaler
                                // computes for the app_icon_size dimension, so pack icons match
                                // the size of other launcher icons.
                                if (defaultDrawable != null) ScaledDrawable(defaultDrawable, IconScaler.getInstance(iconSize).scale(defaultDrawable))
                                else null
                            }
                        }
                    }
                    // The result is cached even when it is null, then shown on the holder that
                    // started the load.
                    iconDrawables[position] = icon
                    holder.setIcon(icon)
                })
            }
            holder.proBadge.visibility = if (pack.isProOnly) View.VISIBLE else View.GONE
            // The radio selector appears only in global mode (no target item) and is checked for
            // the row whose package name equals the current pack name.
            holder.selector.let { selector ->
                if (targetItem == null) {
                    selector.visibility = View.VISIBLE
                    selector.isChecked = pack.packageName == selectedPackName
                } else {
                    selector.visibility = View.GONE
                }
            }
        }

        override fun setClickListener(holder: ItemViewHolderFactory.ItemViewHolder, view: View) {
            view.setOnClickListener {
                // The position is read when the click happens, not when the row is bound, so the
                // lookup follows later changes to the list.
                val pack = packs[holder.adapterPosition]
                // A pro-only pack chosen without pro status only shows a toast; nothing is applied
                // and the model is not reloaded.
                if (pack.isProOnly && !host.purchaseModel.getState().isPro) {
                    it.context.let {
                        Toast.makeText(it, it.getString(R.string.purchase_pro_required), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (targetItem != null) {
                        val iconPackManager = host.iconPackManager
                        when (pack.packageName) {
                            "~none~" -> {
                                iconPackManager.setCustomIcon(targetItem, NoIcon)
                            }
                            "~reset~" -> {
                                iconPackManager.resetCustomIcon(targetItem)
                                host.analytics.logEvent("reset_custom_icon")
                            }
                            else -> {
                                // "~dots~" and real packages land here. If the pack's resources
                                // load, an icon is scheduled from that pack. Otherwise, choosing
                                // the selected pack for a configurable launch item resets its
                                // icon. Any other case uses the package's own app icon.
                                val resources = IconPackManager.getPackageResources(host.context, pack.packageName!!)
                                if (resources != null) {
                                    host.analytics.logEvent(if (pack.packageName == selectedPackName) "custom_icon_default_pack" else "custom_icon_different_pack")
                                    iconPackManager.scheduleIconLoad(targetItem, AppInfo(host.context, resources, pack.packageName!!))
                                } else if (pack.packageName == selectedPackName && targetItem is LaunchItem) {
                                    if (targetItem.isConfigurable) {
                                        iconPackManager.resetCustomIcon(targetItem)
                                        host.analytics.logEvent("reset_custom_icon")
                                    }
                                } else {
                                    iconPackManager.setCustomIcon(targetItem, PackageIconSource(pack.packageName!!))
                                }
                            }
                        }
                    } else {
                        // In global mode, "~none~" is passed as null, which clears the icon pack.
                        host.iconManager.setIconPack(host, if (pack.packageName == "~none~") null else pack)
                    }
                    // Every accepted click reloads the model, so the checked state and icons
                    // reflect the new choice.
                    dialog.reloadModel()
                }
            }
        }

        /**
         * Adds the pro badge and the radio selector from the tile_selectable layout to the base
         * tile's text and icon.
         */
        open class IconPackViewHolder(host: LauncherCore, clickFactory: ItemClickHandler, view: View) : TextIconButton(host, clickFactory, view) {
            val proBadge: View = view.findViewById(R.id.pro_badge)

            val selector: RadioButton = view.findViewById(R.id.selector)
        }
    }
}
