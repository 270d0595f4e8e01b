package dralalio.launcher.util

import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.AppComponent

/**
 * A package of one user (profile). Mutable so that a scratch key can be refilled from each
 * notification while looking up a map.
 */
data class PackageUserKey(var packageName: String, var user: UserHandle?) {

    /**
     * Empty package and this process's user: a scratch key meant to be refilled with updateFrom.
     */
    constructor() : this("", Process.myUserHandle())

    constructor(sbn: StatusBarNotification) : this(sbn.packageName, sbn.user)

    /** The user of a work-profile item; the component names the key's owner. */
    constructor(appComponent: AppComponent, packageName: String, user: UserHandle?) : this(packageName, user)

    /** The user given by its serial number, looked up through the component's user helper. */
    constructor(appComponent: AppComponent, packageName: String, userSerial: Long) : this(packageName, appComponent.users.userOf(userSerial))

    /**
     * Changing the fields changes equals and hashCode, so a key must not change while it sits in a
     * map or set.
     */
    fun updateFrom(sbn: StatusBarNotification) {
        packageName = sbn.packageName
        user = sbn.user
    }
}
