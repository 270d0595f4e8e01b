package app.launcher

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Debug logging that writes only once a tree is planted; LauncherApplication plants a DebugTree
 * in debuggable builds, so release builds log nothing.
 */
object DebugLogging {
    open class DebugTree {
        open fun log(message: String) {
            Log.d("Launcher", message)
        }
    }

    /**
     * Copy-on-write, so planting a tree during a log call does not disturb that call's loop.
     */
    private val trees = CopyOnWriteArrayList<DebugTree>()

    fun plant(tree: DebugTree) {
        trees.add(tree)
    }

    fun log(format: String, vararg args: Any?) {
        // This returns before formatting, so no message string is built while no tree is planted.
        if (trees.isEmpty()) return
        val message = String.format(format, *args)
        for (tree in trees) tree.log(message)
    }
}
