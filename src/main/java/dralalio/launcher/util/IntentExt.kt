package dralalio.launcher.util

import android.content.Intent

/**
 * Lets the intent start from a context that is not an activity (application, service); with
 * newTask false the intent is left as it is.
 */
fun Intent.addNewTaskFlags(newTask: Boolean = true): Intent {
    if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The intent is changed in place and returned, so calls can chain.
    return this
}
