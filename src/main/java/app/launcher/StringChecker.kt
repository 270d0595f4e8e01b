package app.launcher

/**
 * A predicate over names, written infix as checker accepts name, returning true when the name
 * passes.
 */
interface StringChecker {
    infix fun accepts(name: String): Boolean
}
