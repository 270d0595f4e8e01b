/*
 * Builds log lines and turns nanosecond counts into fixed-width text. log forwards to writeLog,
 * which joins the category label, the message padded on the right to 22 characters, and the entry
 * value. It then sends that line to LoggerHolder's logger at FINE level.
 */
package app.launcher

private fun writeLog(entry: LogEntry, category: LogCategory, message: String?) {
    val stringBuilder = StringBuilder()
    stringBuilder.append(category.label).append(" ")
        .append(String.format("%-22s", message)).append(": ")
        .append(entry.value)
    LoggerHolder.logger.fine(stringBuilder.toString())
}

// Rounds nanoseconds to s, ms or µs and pads the result to six characters.
fun formatDuration(duration: Long): String {
    // Half a unit is added (or subtracted for negatives) before truncating division, so halves
    // round away from zero. For example, 1,499,999 ns becomes (1,499,999+500,000)/1,000,000 = 1,
    // giving "  1 ms". The 999,500 cut-off keeps 999,499 ns at "999 µs" instead of showing "1000
    // µs".
    val formatted: String = if (duration <= -999500000) {
        "${(duration - 500000000) / 1000000000} s "
    } else if (duration <= -999500) {
        "${(duration - 500000) / 1000000} ms"
    } else if (duration <= 0) {
        "${(duration - 500) / 1000} \u00b5s"
    } else if (duration < 999500) {
        "${(duration + 500) / 1000} \u00b5s"
    } else if (duration < 999500000) {
        "${(duration + 500000) / 1000000} ms"
    } else {
        "${(duration + 500000000) / 1000000000} s "
    }
    // "s " carries a trailing space so that every unit takes two characters. Longer results are
    // not truncated.
    return String.format("%6s", formatted)
}

fun log(entry: LogEntry, category: LogCategory, message: String?) {
    writeLog(entry, category, message)
}
