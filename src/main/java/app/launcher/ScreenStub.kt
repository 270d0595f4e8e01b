/*
 * An open, private subclass of ItemBase that adds no members.
 */
package app.launcher

private open class ScreenStub : ItemBase()
