package dralalio.launcher.util

import app.launcher.ItemInfo
import app.launcher.LaunchItem

/** The flattened component names of the apps among the items, in their order (as a plug-in bundle holds them). */
fun List<ItemInfo>.extractComponentNames(): ArrayList<String> =
    mapNotNullTo(ArrayList()) { (it as? LaunchItem)?.componentKey?.component?.flattenToString() }
