/*
 * Each label yields one package with one exported MainActivity. It is registered twice: in the
 * shadow package manager and, for the current user, in the shadow LauncherApps. The component
 * names come back in the order of the labels.
 */
package dralalio.launcher

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start: installs apps with a launcher activity into Robolectric's package
 * manager and LauncherApps, as the device would have them.
 */
object InstalledApps {
    /**
     * The package name is "test." plus the label in lower case with spaces turned into dots. So
     * "Calculator" gives test.calculator and "My Notes" gives test.my.notes, and two labels that
     * differ only in case map to the same package.
     */
    fun install(context: Context, vararg labels: String): List<ComponentName> = labels.map { label ->
        val packageName = "test." + label.lowercase().replace(' ', '.')
        val component = ComponentName(packageName, "$packageName.MainActivity")
        // nonLocalizedLabel supplies the label directly, with no string resource to look up.
        val app = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            name = label
        }
        val activity = ActivityInfo().apply {
            this.packageName = packageName
            name = component.className
            nonLocalizedLabel = label
            applicationInfo = app
            // The activity is marked exported and enabled, as a launcher activity on a device is.
            exported = true
            enabled = true
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = app
            activities = arrayOf(activity)
        })
        // IncrementalStatesInfo(false, 1f, 0L) describes a package that is not loading and is
        // fully loaded, so the app is ready to start.
        val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
        // LauncherActivityInfo's constructor from an internal record is not public, so reflection
        // opens it before the object is handed to the shadow.
        val constructor = LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
        constructor.isAccessible = true
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), constructor.newInstance(context, internal))
        component
    }
}
