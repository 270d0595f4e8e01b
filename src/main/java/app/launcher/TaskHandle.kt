package app.launcher

/**
 * Handle of a task that [Backend.schedule] set to run later.
 */
interface TaskHandle
