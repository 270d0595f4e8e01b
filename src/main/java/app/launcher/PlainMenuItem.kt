/*
 * A private open subclass of ItemBase that adds no members.
 */
package app.launcher

private open class PlainMenuItem : ItemBase()
