package app.launcher

/** Writes this message to the debug log of the launcher's life cycle (feeds, screens). */
fun String.lifecycleLog() {
    // The message is passed as an argument, not as the format, so a % in it is printed as is.
    DebugLogging.log("%s", this)
}
