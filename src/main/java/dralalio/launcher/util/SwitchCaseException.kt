/*
 * Runtime exception naming an unhandled branch value; an enum is reported by its ordinal, and a
 * null value prints as "null".
 */
package dralalio.launcher.util

class SwitchCaseException(private val caseValue: String?) : RuntimeException() {

    constructor(integer: Int?) : this(integer?.toString())

    constructor(e: Enum<*>?) : this(e?.ordinal)

    override val message: String
        get() = "switch default type error: case $caseValue"
}
