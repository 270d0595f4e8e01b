package app.launcher

/**
 * Open so that concrete screens can extend ItemBase through it.
 */
private open class ScreenStub : ItemBase()
