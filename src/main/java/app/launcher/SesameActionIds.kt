package app.launcher

import ninja.sesame.lib.bridge.v1.ShortcutAction

/** The ids under which Sesame runs the given actions. */
fun List<ShortcutAction>.toActionIds(): List<String> = map { it.id }
