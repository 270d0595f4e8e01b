/*
 * Shows the contextual profiles as tiles in a height-capped list and turns tile clicks into
 * profile work. Creating a ProfilesDialogSpec registers it with the dialog manager, and its
 * createPresenter builds this dialog, which inflates the layout and hands the spec's items to
 * ProfileAdapter. The adapter chooses a holder by each item's viewType, and the holders call back
 * into onClickAdd, onClick or onClickDelete. Those methods do storage and feed reads on the IO
 * dispatcher and then pass the result to the screen controller, while detach fades the root view
 * out before removing it.
 */
package dralalio.launcher.dialog

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AppSelectionRequest
import app.launcher.ContextualAppSelectionTask
import app.launcher.ScreenController
import app.launcher.Profile
import app.launcher.SheetAdapter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.extractComponentNames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContextualProfilesDialog(
    host: DialogHost,
    spec: ProfilesDialogSpec
) : LayoutInflatingDialog<ContextualProfilesDialog.ProfilesDialogSpec>(host, spec) {

    override val layoutResId: Int = R.layout.dialog_contextual_profiles

    private val adapter: ProfileAdapter = ContextualProfilesDialog.ProfileAdapter(this, spec.profiles)

    /**
     * Property initializers run top to bottom, so rootView must be inflated before the two lookups
     * below use it.
     */
    private val rootView: ViewGroup = inflateLayout()
    /**
     * The cast in init needs whichever view ends up here, including the rootView fallback, to be a
     * MaxLayout, or it throws ClassCastException.
     */
    private val dialogView: ViewGroup = rootView.findViewById(R.id.dialog) ?: rootView
    private val recyclerView: RecyclerView = rootView.findViewById(R.id.recycler_view)

    init {
        (dialogView as MaxLayout).maxHeight = core.layoutCalculator.getClampedAvailableHeight()
        recyclerView.adapter = adapter
    }

    override fun render() {
    }

    fun onClickAdd() {
        reloadModel()

        core.launch {
            // The profile and its feed are built together on IO and returned as a Pair, so the
            // selection task is only created once both exist.
            val (profile, feed) = withContext(Dispatchers.IO) {
                val profile = core.contextualProfilesManager.newProfile()
                val feed = core.feed.getFeedFor(profile.id)
                profile to feed
            }
            core.screenController.setScreen(ContextualAppSelectionTask(core, profile, feed))
        }
    }

    fun onClick(item: ProfileItem) {
        reloadModel()

        core.launch {
            val activityNames = withContext(Dispatchers.IO) {
                val feed = core.feed.getFeedFor(item.profile.id)
                feed.getItems().extractComponentNames()
            }
            val args = Bundle().apply {
                putString("uuid", item.profile.uuid)
                putBoolean("enable", model.enabled)
                putStringArrayList("components", activityNames)
            }
            // The request is added to the screen controller's observers, carrying the profile
            // uuid, the enabled flag and the component names from its feed.
            core.screenController.observers.add(AppSelectionRequest(item.name, args))
        }
    }

    fun onClickDelete(item: ProfileItem) {
        // Deletion runs on IO, and nothing here removes the tile from the adapter.
        core.launch(Dispatchers.IO) {
            core.contextualProfilesManager.deleteProfile(item.profile)
        }
    }

    override fun detach() {
        super.detach()

        // super.detach runs first, then a 250 ms fade to alpha 0; the view is removed only in the
        // end action so the fade stays visible.
        rootView.animate()
            .setDuration(250)
            .setInterpolator(AppDispatchers.decelerate())
            .alpha(0f)
            .withEndAction {
                container.removeView(rootView)
            }
    }

    class ProfileAdapter(
        private val dialog: ContextualProfilesDialog,
        profiles: List<ProfileItem>
    ) : SheetAdapter<ProfileItem, SheetAdapter.ViewHolder<ProfileItem>>(
        ProfileItem::class.java,
        profiles
    ) {
        override fun createViewHolder(view: View, viewType: Int): SheetAdapter.ViewHolder<ProfileItem> =
            when (viewType) {
                // viewType is a layout resource id, so an item's layout picks its holder; any
                // other id throws SwitchCaseException.
                R.layout.profile_tile_add -> AddViewHolder(dialog, view)
                R.layout.profile_tile_default -> ProfileViewHolder(dialog, view)
                else -> throw SwitchCaseException("Invalid layout for profiles dialog")
            }
    }

    /**
     * The single add tile uses a profile with id -1 and the add layout, so the adapter binds it to
     * AddViewHolder.
     */
    object AddProfileItem : ContextualProfilesDialog.ProfileItem("add", Profile(-1, "", 0, -1, -1)) {
        override val viewType: Int = R.layout.profile_tile_add
    }

    open class ProfileItem(
        val name: String,
        val profile: Profile
    ) : SheetAdapter.Item<ProfileItem> {
        override val viewType: Int = R.layout.profile_tile_default

        override fun compareTo(other: ProfileItem): Int {
            // Negating reverses Profile's order: if a compares below b, a's item sorts after b's.
            return -profile.compareTo(other.profile)
        }

        /**
         * Identity uses id and uuid, while content equality also checks the name and the whole
         * profile.
         */
        override fun isSameItem(other: ProfileItem): Boolean =
            profile.id == other.profile.id && profile.uuid == other.profile.uuid

        override fun areContentsTheSame(other: ProfileItem): Boolean =
            name == other.name && profile == other.profile
    }

    class ProfileViewHolder(
        private val dialog: ContextualProfilesDialog,
        view: View
    ) : SheetAdapter.ViewHolder<ProfileItem>(view) {

        private val headerView: TextView = view.findViewById(R.id.header_text_view)
        private val contentView: TextView = view.findViewById(R.id.content_text_view)
        private val deleteButton: ImageView = view.findViewById(R.id.delete_image_view)

        override fun bind(item: ProfileItem) {
            // Listeners are set again on every bind, so a recycled view acts on the item it now
            // shows.
            view.setOnClickListener { dialog.onClick(item) }

            headerView.text = item.name

            // The flags ask for a numeric date with the year and time shown.
            val formattedDate = DateUtils.formatDateTime(
                view.context,
                item.profile.creationTime,
                DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_YEAR
            )
            contentView.text = view.resources.getString(R.string.profile_dialog_created_at, formattedDate)

            deleteButton.setOnClickListener {
                dialog.onClickDelete(item)
            }
        }
    }

    class AddViewHolder(
        private val dialog: ContextualProfilesDialog,
        view: View
    ) : SheetAdapter.ViewHolder<ProfileItem>(view) {
        override fun bind(item: ProfileItem) {
            view.setOnClickListener { dialog.onClickAdd() }
        }
    }

    class ProfilesDialogSpec(
        private val core: LauncherCore,
        val enabled: Boolean,
        val profiles: List<ProfileItem>
    ) : DialogPage() {

        /**
         * Nothing in this class sets it to true, so onBackPressed returns false.
         */
        private var cancelable = false

        init {
            // Building a spec shows it at once as a side effect of its constructor.
            core.dialogManager.show(this)
        }

        override fun onBackPressed(): Boolean = cancelable

        override fun createPresenter(host: DialogHost): ContextualProfilesDialog = ContextualProfilesDialog(host, this)

        fun reloadProfiles() {
            core.screenController.refresh()
        }
    }
}
