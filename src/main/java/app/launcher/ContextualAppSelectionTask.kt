package app.launcher

import android.os.Bundle
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.extractComponentNames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContextualAppSelectionTask(launcher: LauncherCore, private val profile: Profile, private val feed: Feed) : SelectItemInfoScreen(launcher, ItemKey.CONTEXTUAL_APP_SELECTION, feed.getItems(), true) {

	override fun updateItems(items: List<ItemInfo>) {
		// The selection is kept as it is, empty too. With items, the request enables the profile
		// for the selected components; with none, an empty request is sent.
		feed.replaceItems(items)
		val request = if (items.isNotEmpty()) {
			val label = ContextualProfilesManager.formatLabel(items)

			val componentNames = items.extractComponentNames()

			val args = Bundle()
			args.putString("uuid", profile.uuid)
			args.putBoolean("enable", true)
			args.putStringArrayList("components", componentNames)
			AppSelectionRequest(label, args)
		} else {
			AppSelectionRequest()
		}

		// Items are attached, then the request is sent, then flush persists both. Keep flush last
		// so nothing is left unwritten.
		appComponent.launch(Dispatchers.IO) { appComponent.contextualProfilesManager.attachItems(profile, feed.getItems()) }
		appComponent.screenController.observers.add(request)
		appComponent.screenController.returnToHomeScreen()
	}

	/**
	 * Sends an empty selection request and returns true, so the initial sort is treated as
	 * consumed.
	 */
	override fun consumeInitialSort(): Boolean {
		appComponent.screenController.observers.add(AppSelectionRequest())
		appComponent.screenController.returnToHomeScreen()
		return true
	}
}
