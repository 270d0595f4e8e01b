package dralalio.launcher.util

import java.io.File

/**
 * Only checks that an su file exists; su is never run.
 */
object RootUtils {
    /** A rooted device has an su binary on its PATH; root commands go through it. */
    fun hasRoot(): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).any { File(it, "su").exists() }
}
