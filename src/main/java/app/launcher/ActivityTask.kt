/*
 * Sealed base for tasks that run their work against an Activity.
 */
package app.launcher

import android.app.Activity

sealed class ActivityTask {
    abstract fun handle(activity: Activity)
}
