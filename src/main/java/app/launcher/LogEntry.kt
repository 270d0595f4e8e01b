package app.launcher

import java.util.logging.Logger

/** A logged unit of work, shown by its value (its name). */
class LogEntry(val value: String)

/** The group (queue) a logged entry runs in, shown by its label. */
class LogCategory(val label: String)

/** The java.util.logging logger that LogUtils writes to, at level FINE. */
object LoggerHolder {
    /**
     * The logger is looked up by name, so every use shares the one logger of that name.
     */
    val logger: Logger = Logger.getLogger("app.launcher.LogUtils")
}
