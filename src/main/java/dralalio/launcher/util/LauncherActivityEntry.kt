/*
 * Wraps a component name and a Long, with value equality over both. It can be built from a package
 * and class name or from a LauncherActivityInfo plus a UserHelper. packageStamp reduces it to the
 * package name and the same Long, dropping the class name.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import app.launcher.UserHelper

class LauncherActivityEntry(
    private val component: ComponentName,
    val installTime: Long,
) {
    val packageName: String
        get() = component.packageName
    val className: String
        get() = component.className

    constructor(
        packageName: String,
        className: String,
        installTime: Long,
    ) : this(
        ComponentName(packageName, className),
        installTime,
    )

    /**
     * In this form the Long field receives the serial that UserHelper gives for the activity's
     * user.
     */
    constructor(
        userHelper: UserHelper,
        info: LauncherActivityInfo,
    ) : this(
        info.componentName,
        userHelper.serialOf(info.user),
    )

    val packageStamp: PackageStamp
        get() = PackageStamp(packageName, installTime)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LauncherActivityEntry) return false

        if (component != other.component) return false
        if (installTime != other.installTime) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal entries hash alike.
     */
    override fun hashCode(): Int {
        return component.hashCode() * 31 + installTime.hashCode()
    }

    override fun toString(): String {
        return "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=$component, OBTv3jW8ffAjfg=$installTime)"
    }
}
