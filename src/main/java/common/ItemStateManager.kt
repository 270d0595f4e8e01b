package common

import app.launcher.ItemLifecycleCallbacks
import app.launcher.ItemReorderCallbacks

/**
 * Everything a list view holder asks of the adapter that created it.
 */
interface ItemStateManager : ItemLifecycleCallbacks, ItemReorderCallbacks
