/*
 * Identifies an activity per user profile by pairing a ComponentName with an optional UserHandle;
 * as a data class, equality and hashing cover both fields, so two keys match only when component
 * and user both match. Every secondary constructor funnels into the ComponentName form.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import app.launcher.IconCallback
import dralalio.launcher.core.AppComponent

data class ComponentUserKey(val component: ComponentName, val user: UserHandle?) {
    constructor(appComponent: AppComponent, callback: IconCallback) 
        : this(callback.packageName, callback.className, appComponent.users.userOf(callback.user))

    constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)

    constructor(key: PackageUserKey, className: String)
        : this(ComponentName(key.packageName, className), key.user)

    constructor(packageName: String, className: String, user: UserHandle?)
            : this(ComponentName(packageName, className), user)

    val packageName get() = component.packageName
    val className get() = component.className

    /**
     * Drops the class name, keeping only package and user.
     */
    fun toPackageKey(): PackageUserKey = PackageUserKey(packageName, user)

    override fun toString(): String = "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=$component, OBTv3jW8ffAjfg=$user)"
}
