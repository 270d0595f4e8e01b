/*
 * Gathers stateless helpers for the launcher: thread assertions, activity and pending-intent
 * launches, vibration, process restart, home-screen selection, widget preview rendering, retry
 * loops with backoff, sorted-list removal, storage checks and intent inspection. The object holds
 * no state, so any method can be called in any order. Most launch helpers catch failures and route
 * them to ErrorReporter rather than throwing. The two assertion helpers pass without checking
 * until LauncherApplication reports it is initialized.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity
import app.launcher.ErrorReporter
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.delay
import java.util.Collections

object LauncherUtil {
    /*============ Application ========= */
    fun assertOffMainThread() {
        // check throws IllegalStateException only when the app is initialized and the caller runs
        // on the main looper.
        check(
            ! (
                LauncherApplication.isInitialized &&
                    isCurrentLooper(Looper.getMainLooper())
                ),
        )
    }

    fun assertOnMainThread() {
        // Mirror of assertOffMainThread: throws only when the app is initialized and the caller is
        // off the main looper.
        check(
            ! (
                LauncherApplication.isInitialized &&
                    ! isCurrentLooper(Looper.getMainLooper())
                ),
        )
    }

    private fun isCurrentLooper(looper: Looper): Boolean = Looper.myLooper() == looper

    /*================================================*/

    /*============ Launches/Actions ========= */

    fun trySendPendingIntent(
        context: Context,
        intent: PendingIntent?,
        fillIn: Intent?,
        view: View,
    ): Boolean {
        // A null PendingIntent counts as a failed send, not an error.
        if (intent == null) {
            return false
        }
        when {
            // From API 23 the send carries request code 0, the fill-in intent and launch options
            // built from the view; older levels send plainly, ignoring fillIn and the view.
            SdkLevels.hasApi23 -> {
                try {
                    intent.send(
                        context,
                        0,
                        fillIn,
                        null,
                        null,
                        null,
                        LaunchOptionsUtil.fromView(view),
                    )
                } catch (e: PendingIntent.CanceledException) {
                    // A cancelled PendingIntent cannot be sent again, so it is reported as false
                    // instead of thrown.
                    return false
                }
            }

            else -> {
                try {
                    intent.send()
                } catch (e: PendingIntent.CanceledException) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * The default options are evaluated on every call that omits them, so each launch gets a fresh
     * bundle.
     */
    fun startActivityWithSourceBounds(
        context: Context,
        intent: Intent,
        sourceBounds: Rect? = null,
        options: Bundle? = AppDispatchers.makeActivityOptions(context),
    ) {
        // Setting sourceBounds before adding flags and starting keeps the bounds on the intent the
        // system receives; a null value clears any earlier bounds.
        try {
            intent.sourceBounds = sourceBounds
            intent.addNewTaskFlags()
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        } catch (e: Exception) {
            // Every other failure, including a SecurityException, is shown as a generic error
            // instead of being rethrown.
            ErrorReporter.showGenericError(context)
        }
    }

    fun startChooserForView(
        context: Context,
        intent: Intent,
        view: View,
    ) {
        startChooser(context, intent, LaunchOptionsUtil.fromView(view))
    }

    fun startChooser(
        context: Context,
        intent: Intent,
        options: Bundle? = AppDispatchers.makeActivityOptions(context),
        newTask: Boolean = true,
    ) {
        // Only ActivityNotFoundException is caught here, so any other exception reaches the
        // caller.
        try {
            val chooser = Intent.createChooser(intent, null)
            chooser.addNewTaskFlags(newTask)
            context.startActivity(chooser, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showGenericError(context)
        }
    }

    /**
     * Same result as trySendPendingIntent, with the view before the intent and fillIn optional.
     */
    fun sendPendingIntent(
        context: Context,
        view: View,
        intent: PendingIntent?,
        fillIn: Intent? = null,
    ): Boolean =
        if (intent == null) {
            false
        } else {
            try {
                if (SdkLevels.hasApi23) {
                    intent.send(context, 0, fillIn, null, null, null, LaunchOptionsUtil.fromView(view))
                } else {
                    intent.send()
                }
                true
            } catch (e: PendingIntent.CanceledException) {
                false
            }
        }

    /*================================================*/

    fun vibrateOnce(context: Context) {
        // The safe cast plus elvis returns quietly when the service is missing.
        val vibrator =
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                ?: return

        if (vibrator.hasVibrator()) {
            if (SdkLevels.hasApi26) {
                // A single 5 ms pulse at the device's default strength.
                vibrator.vibrate(VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(5)
            }
        }
    }

    fun vibrateTick(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) {
            return
        }
        when {
            // The predefined click effect is used where available; on API 26 to 28 the waveform
            // waits 0 ms, vibrates 10 ms, pauses 20 ms and vibrates 30 ms, with -1 meaning no
            // repeat.
            SdkLevels.hasApi29 ->
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            SdkLevels.hasApi26 ->
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 10, 20, 30), -1))
            else ->
                vibrator.vibrate(30)
        }
    }

    /*============ Systemistic ========= */
    // Schedules the home activity to start shortly and kills the current process.
    fun restartApp(context: Context) {
        val mStartActivity = Intent(context, HomeActivity::class.java)
        // Fixed request code used with FLAG_CANCEL_CURRENT, so a second restart replaces any
        // pending intent left from the first.
        val mPendingIntentId = 15476
        val mPendingIntent =
            PendingIntent.getActivity(
                context,
                mPendingIntentId,
                mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT,
            )
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        if (mgr != null) {
            // The alarm fires 100 ms after the process exits, so the home activity starts in a new
            // process; when AlarmManager is missing, the process stays alive and an error is shown
            // instead.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
            System.exit(0)
        } else {
            ErrorReporter.showGenericError(context)
        }
    }

    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotificationsPanel(context: Context) {
        try {
            // Reflection on a hidden API: any lookup or invoke failure is printed and otherwise
            // ignored.
            val statusBarService = context.getSystemService("statusbar")
            val statusBarManager = Class.forName("android.app.StatusBarManager")
            val expand = statusBarManager.getMethod("expandNotificationsPanel")
            expand.invoke(statusBarService)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Whether the given component is listed in the given secure setting.
    fun isComponentEnabledInSetting(
        context: Context,
        c: Class<*>,
        settingName: String,
    ): Boolean {
        var isEnabled = false
        // The setting is read as one string and matched by substring against both the full and the
        // short flattened component name, e.g. "pkg/pkg.Svc" and "pkg/.Svc".
        val enabledListenerString = Settings.Secure.getString(context.contentResolver, settingName)
        if (enabledListenerString != null) {
            val myComponent = ComponentName(context, c)
            if (enabledListenerString.contains(
                    myComponent.flattenToString(),
                    ignoreCase = false,
                ) || enabledListenerString.contains(myComponent.flattenToShortString(), false)
            ) {
                isEnabled = true
            }
        }
        return isEnabled
    }

    fun openHomeSettings(core: LauncherCore) {
        val context = core.context
        // On EMUI the system home settings screen is tried first, falling back to the FakeActivity
        // route if it cannot be opened.
        if (isEmui()) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_HOME_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                ErrorReporter.logException(e)
                openHomeViaFakeActivity(context)
            }
        } else {
            openHomeViaFakeActivity(context)
        }
    }

    fun startHomeActivity(context: Context) {
        // setPackage limits resolution to this app's own HOME activity; enter animation 0 means
        // none, and the current screen fades out.
        context.startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.packageName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeCustomAnimation(context, 0, android.R.anim.fade_out).toBundle(),
        )
    }

    private fun openHomeViaFakeActivity(context: Context) {
        try {
            val pm = context.packageManager
            val fakeActivity = ComponentName(context, FakeActivity::class.java)

            // FakeActivity is enabled only for the moment the implicit HOME intent is resolved;
            // DONT_KILL_APP keeps this process alive through the change.
            pm.setComponentEnabledSetting(
                fakeActivity,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            // Resets the component to its manifest default after the launch, so the enable does
            // not persist.
            pm.setComponentEnabledSetting(
                fakeActivity,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP,
            )
        } catch (_: ActivityNotFoundException) {
            ErrorReporter.showGenericError(context)
        } catch (e: Exception) {
            ErrorReporter.showGenericError(context)
            ErrorReporter.logException(e)
        }
    }

    fun isEmui(): Boolean {
        if (!isHuawei()) {
            return false
        }
        // getSystemProperty returns "" for a property that is absent or empty, so a
        // non-Huawei-EMUI build gives false here.
        val property = getSystemProperty("ro.build.version.emui")
        // A property that could not be read counts as EMUI.
        return property == null || property.isNotEmpty()
    }

    /**
     * Reads through reflection on the hidden SystemProperties class; a null or empty result
     * becomes "", and null is returned only when the reflection call throws.
     */
    private fun getSystemProperty(key: String?): String? {
        var value: String? = null
        try {
            value =
                Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", String::class.java)
                    .invoke(null, key) as String?
            if (value.isNullOrEmpty()) {
                value = ""
            }
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
        return value
    }

    /**
     * Case-insensitive, so "HUAWEI" and "Huawei" both match.
     */
    private fun isHuawei(): Boolean = Build.MANUFACTURER.equals("huawei", ignoreCase = true)
    /*================================================*/

    /*============ Core ========= */
    fun renderWidgetPreview(
        component: AppComponent,
        activity: Activity,
        views: RemoteViews,
        info: AppWidgetProviderInfo,
        previewImageWidth: Int,
    ): Bitmap? {
        // The widget's minimum size, scaled by the layout calculator, sets the exact measure size.
        val size = component.layoutCalculator.getScaledWidgetMinSize(info)
        val maxWidth = size.x
        val maxHeight = size.y

        val width: Int
        val height: Int
        val view: View

        try {
            val host = FrameLayout(activity)
            // Inflating RemoteViews can throw for layouts the host cannot build; any failure
            // during inflate, measure or layout returns null.
            view = views.apply(activity, host)
            val widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
            view.measure(widthSpec, heightSpec)
            width = view.measuredWidth
            height = view.measuredHeight
            view.layout(0, 0, width, height)
        } catch (e: java.lang.Exception) {
            return null
        }

        val scale: Float
        val bitmapWidth: Int
        val previewImageHeight: Int
        // Scaling is applied only to shrink: e.g. measured 400x300 with previewImageWidth 200
        // gives scale 0.5 and a 200x150 bitmap, while 0 or anything from 400 up keeps 400x300 at
        // scale 1.
        if (1 > previewImageWidth || width - 1 < previewImageWidth) {
            // Requested width out of range: render at the measured size.
            scale = 1f
            bitmapWidth = width
            previewImageHeight = height
        } else {
            scale = previewImageWidth / width.toFloat()
            bitmapWidth = previewImageWidth
            previewImageHeight = (height * scale).toInt()
        }
        val bitmap =
            Bitmap.createBitmap(
                bitmapWidth,
                previewImageHeight,
                Bitmap.Config.ARGB_8888,
            )
        val c = Canvas(bitmap)
        c.scale(scale, scale)
        view.draw(c)
        // Detaches the canvas from the bitmap once drawing is done.
        c.setBitmap(null)

        return bitmap
    }

    fun getPackageVersion(
        pm: PackageManager,
        pkgName: String,
    ): Long =
        try {
            // PackageInfoCompat combines the major and minor version codes into one long where the
            // platform has them.
            PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(pkgName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is not installed reports version 0.
            0
        }

    /**
     * -1 is rejected as an invalid serial; every other value is returned unchanged.
     */
    fun requireValidSerial(serial: Long) =
        when (serial) {
            -1L -> throw EntityException("serial number invalid")
            else -> serial
        }

    /**
     * No synchronization: the value must be first read from a single thread, or the initializer
     * may run more than once.
     */
    fun <T> lazyNone(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    suspend fun <T> retryExponentialBackoff(
        times: Int,
        initialDelay: Long,
        maxDelay: Long,
        shouldRetry: (Exception) -> Boolean,
        block: suspend (Int) -> T,
    ): T? {
        var currentDelay = initialDelay
        // Runs times - 1 attempts with delays between them, then one final attempt below; e.g.
        // times 3, initialDelay 100, maxDelay 150 calls block(0), waits 100, block(1), waits 150
        // (200 capped), block(2). With times 1 only the final call runs.
        repeat(times - 1) {
            try {
                return block(it)
            } catch (e: Exception) {
                // A non-retryable exception ends the loop at once with null, with no further
                // delay.
                if (! shouldRetry(e)) {
                    return null
                }
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
        }

        // The last attempt's failure yields null; shouldRetry still sees the exception but cannot
        // extend the loop.
        return try {
            block(times - 1)
        } catch (e: Exception) {
            shouldRetry(e)
            null
        }
    }

    /**
     * With the defaults, attempts keep going with waits of 500, 1000, 2000 ms and so on up to
     * 64000 ms, until block finishes without a BRException.
     */
    suspend fun <T> retryBillingOperation(
        times: Int = Int.MAX_VALUE,
        initialDelay: Long = 500,
        maxDelay: Long = 64000,
        block: suspend (Int) -> T,
    ) {
        var currentDelay = initialDelay
        repeat(times - 1) {
            try {
                block(it)
                return
            } catch (_: BRException) {
                // fallthrough
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
        }

        // Returns Unit either way, so the caller cannot tell whether the final attempt succeeded.
        try {
            block(times - 1)
        } catch (_: BRException) {
            // eat it
        }
    }

    fun <T> removeSortedMatches(
        from: MutableList<T>,
        toRemove: List<out T?>,
        comparator: Comparator<in T>,
    ) {
        for (t in toRemove) {
            // from must already be sorted by comparator, or binarySearch results are undefined.
            // Each element of toRemove removes at most one equal element, so a duplicate
            // in toRemove removes one more copy.
            val index = Collections.binarySearch(from, t, comparator)
            // removeAt shifts later elements left, so the list stays sorted for the next binary
            // search.
            if (index >= 0) from.removeAt(index)
        }
    }
    /*================================================*/

    /*============ IO ========= */
    /**
     * Whether the shared storage is available.
     */
    fun isExternalStorageAvailable(context: Context): Boolean =
        try {
            // When the primary shared storage is removable, its own mount state decides the
            // result.
            if (Environment.isExternalStorageRemovable()) {
                Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
            } else {
                // Otherwise the app's external dirs are scanned for one on a removable volume;
                // with none found, null is compared with MEDIA_MOUNTED and the result is false.
                context.getExternalFilesDirs(null)
                    ?.firstOrNull { it != null && Environment.isExternalStorageRemovable(it) }
                    ?.let(Environment::getExternalStorageState) == Environment.MEDIA_MOUNTED
            }
        } catch (e: Exception) {
            ErrorReporter.logException(e)
            false
        }
    /*================================================*/

    /*============ Utils ========= */
    // A negative value n becomes -(n + 1); other values are returned unchanged.
    fun invertNegative(a: Int): Int {
        // E.g. -1 becomes 0 and -5 becomes 4; for a negative Collections.binarySearch result this
        // gives the insertion point.
        var result = a

        if (result < 0) {
            result++
            result = -result
        }

        return result
    }

    // Whether the exception was caused by a failed binder transaction.
    fun isBinderFailure(e: Exception): Boolean =
        e.cause is TransactionTooLargeException || e.cause is DeadObjectException

    fun findApplicationInfo(
        pm: PackageManager,
        pkgName: String,
    ): ApplicationInfo? =
        try {
            // Null when the package is not installed.
            pm.getPackageInfo(pkgName, 0).applicationInfo
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    fun getPreviewViews(request: LauncherApps.PinItemRequest): RemoteViews? {
        // A missing extra or one that is not RemoteViews gives null.
        val previewExtra = request.extras?.get("appWidgetPreview")
        return (previewExtra as? RemoteViews)
    }

    /** The pinned item was accepted: the pin screen closes. */
    fun onItemPinned(activity: Activity) {
        activity.finish()
    }

    /**
     * Null when the extra is absent or holds a different Parcelable type.
     */
    fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? =
        (intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST))
            as? LauncherApps.PinItemRequest

    /**
     * True only for ACTION_MAIN with an explicit component, LAUNCHER as its sole category, no
     * data, and a null or empty extras bundle; every other shape fails at the first check that
     * differs.
     */
    fun isPlainLauncherIntent(intent: Intent?): Boolean =
        when {
            intent == null -> {
                false
            }

            Intent.ACTION_MAIN != intent.action -> {
                false
            }

            intent.component == null -> {
                false
            }

            intent.categories == null -> {
                false
            }

            intent.categories.size != 1 -> {
                false
            }

            ! intent.hasCategory(Intent.CATEGORY_LAUNCHER) -> {
                false
            }

            ! TextUtils.isEmpty(intent.dataString) -> {
                false
            }

            else -> {
                val extras: Bundle? = intent.extras
                // A null bundle makes the safe-call chain null, and null != false is true, so
                // missing extras count as plain.
                extras?.keySet()?.isEmpty() != false
            }
        }

    fun isDefaultLauncher(context: Context): Boolean {
        // With no default HOME set, resolveActivity returns the system chooser, whose package
        // differs, so the result is false.
        val resolveInfo: ResolveInfo? =
            context.packageManager
                .resolveActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    0,
                )
        return try {
            resolveInfo != null &&
                resolveInfo.activityInfo != null &&
                context.packageName == resolveInfo.activityInfo.packageName
        } catch (e: Exception) {
            ErrorReporter.logException(e)
            // A failure while comparing counts as being the default launcher.
            true
        }
    }

    fun isExtraOfType(
        intent: Intent,
        extra: String,
        type: Class<*>,
    ): Boolean {
        // An absent or null extra counts as matching, so only a present value of another class
        // yields false.
        val o = intent.getParcelableExtra<Parcelable?>(extra) ?: return true
        return type.isInstance(o)
    }
    /*================================================*/
}
