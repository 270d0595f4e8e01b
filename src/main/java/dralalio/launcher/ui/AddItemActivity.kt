/*
 * Shows a confirmation screen for a LauncherApps pin request (a shortcut or an app widget) taken
 * from the launching intent. onCreate stores the request, picks a layout by request type, and
 * loads the icon or preview and the label on Dispatchers.Default before setting them on the views.
 * The positive button accepts a shortcut at once. For a widget it asks widgetManager to create one
 * and waits for onResult, which writes the widget id into widgetExtras and accepts with that
 * bundle. A null, invalid or unknown request is reported and the activity finishes; after
 * acceptance, the next onPause closes the activity.
 */
package dralalio.launcher.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDestination
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.reportError
import dralalio.launcher.widget.WidgetManager
import app.launcher.BitmapIconDrawable
import app.launcher.ShortcutInfoWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemActivity : BaseActivity(),
    View.OnClickListener, WidgetManager.ConfigureCallback {

    /**
     * Stored in onCreate only after the null check, so the later !! uses depend on onCreate having
     * returned past that check.
     */
    private var pinRequest: LauncherApps.PinItemRequest? = null
    /**
     * Set only in onResult, so onPause finishes the activity only after a widget pin has been
     * accepted.
     */
    private var accepted = false
    /**
     * A new bundle is made on each widget click and passed as options to requestCreateWidget;
     * onResult adds the id to this same bundle before accepting.
     */
    private var widgetExtras: Bundle? = null

    override val container: ViewGroup
        get() = throw NotImplementedError()

    override val windowFlags: Int
        get() = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS

    override val spec: DialogDestination
        get() = DialogDestination.NONE

    /**
     * Reading this property when the request is no longer valid reports the error and finishes the
     * activity as a side effect, besides returning false.
     */
    override val isActive: Boolean get() {
        return if (pinRequest!!.isValid) {
            true
        } else {
            reportError(
                RuntimeException("Pin request invalid"),
                this
            )
            finish()
            false
        }
    }

    override fun onResult(appWidgetId: Int) {
        accepted = true
        // The safe call is there because widgetExtras stays null until the positive button is
        // pressed for a widget request.
        widgetExtras?.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        pinRequest!!.accept(widgetExtras)
        LauncherUtil.onItemPinned(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded before super so that widgetManager can finish a bind flow started by
        // requestCreateWidget, which may lead to onResult.
        component.widgetManager.onActivityResult(
            this,
            requestCode,
            resultCode,
            data
        )
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(view: View?) {
        if (view == null) return
        when (view.id) {
            R.id.button_positive -> when (pinRequest!!.requestType) {
                LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                    // Validity is checked again at click time, because the request may have become
                    // invalid while the dialog was open.
                    if (pinRequest!!.isValid) {
                        pinRequest!!.accept()
                        LauncherUtil.onItemPinned(this)
                    } else {
                        reportError(
                            RuntimeException("Pin request invalid"),
                            this
                        )
                        finish()
                    }
                }
                LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                    widgetExtras = Bundle()
                    // configure = false means no configuration step is requested here; this
                    // activity is the callback that receives the new widget id.
                    component.widgetManager.requestCreateWidget(
                        pinRequest!!.getAppWidgetProviderInfo(this),
                        this,
                        configure = false,
                        callback = this,
                        options = widgetExtras
                    )
                }
                else -> throw SwitchCaseException(pinRequest!!.requestType)
            }
            // Finishing without calling accept leaves the pin request unaccepted.
            R.id.button_negative -> finish()
            else -> throw SwitchCaseException(view.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pinRequest = LauncherUtil.getPinItemRequest(intent)

        if (pinRequest == null) {
            reportError(
                RuntimeException("Pin item request null"),
                this
            )
            finish()
            return
        }

        this.pinRequest = pinRequest
        setTheme(component.themeHelper.themeStyle)

        // For an unknown type, the code reports, finishes and returns before any findViewById,
        // since no layout was set.
        setContentView(when (pinRequest.requestType) {
            LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> R.layout.activity_add_item_shortcut
            LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> R.layout.activity_add_item_widget
            else -> {
                reportError(
                    SwitchCaseException(pinRequest.requestType),
                    this
                )
                finish()
                return
            }
        })

        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerTextView = findViewById<TextView>(R.id.header_text_view)
        val contentTextView = findViewById<TextView>(R.id.content_text_view)
        val positiveTextView = findViewById<TextView>(R.id.button_positive)
        val negativeTextView = findViewById<TextView>(R.id.button_negative)
        positiveTextView.setOnClickListener(this)
        negativeTextView.setOnClickListener(this)
        headerTextView.text = getString(R.string.action_add_to_workspace)

        // Tapping the scrim cancels like the negative button; it fades in after a 300 ms delay.
        findViewById<View>(R.id.scrim).apply{
            setOnClickListener { finish() }
            AppDispatchers.fadeIn(this).setStartDelay(300L).start()
        }

        when (pinRequest.requestType) {
            LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                val shortcut = ShortcutInfoWrapper(
                    component,
                    component.launcherAppsCallback,
                    pinRequest.shortcutInfo
                )
                contentTextView.text = shortcut.description
                launch {
                    // The icon is built off the main thread, and setImageDrawable runs once
                    // withContext resumes in the coroutine's own context.
                    iconImageView.setImageDrawable(withContext(Dispatchers.Default) { shortcut.getIcon(0) })
                }
            }
            LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                val info = pinRequest.getAppWidgetProviderInfo(this)
                launch {
                    // The result is a pair of drawable and label. For example, if the rendered
                    // views give no bitmap and loadPreviewImage returns null, loadIcon supplies
                    // the drawable.
                    val (icon, label) = withContext(Dispatchers.Default) {
                        val views = LauncherUtil.getPreviewViews(pinRequest)
                        // Rendered remote views first, then the provider's preview image, then its icon
                        val preview = if (views != null) {
                            LauncherUtil.renderWidgetPreview(
                                component,
                                this@AddItemActivity,
                                views,
                                info,
                                0
                            )
                                ?.let { BitmapIconDrawable(it) }
                                ?: info.loadPreviewImage(this@AddItemActivity, 0)
                        } else {
                            info.loadPreviewImage(this@AddItemActivity, 0)
                        }
                        (preview ?: info.loadIcon(this@AddItemActivity, 0)) to info.loadLabel(packageManager)
                    }
                    iconImageView.setImageDrawable(icon)
                    contentTextView.text = label
                }
            }
            else -> throw SwitchCaseException(pinRequest.requestType)
        }
    }

    override fun onPause() {
        super.onPause()

        // An accepted pin ends the flow when the activity leaves the foreground; without
        // acceptance, pausing keeps the dialog so the user can come back to it.
        if (accepted) {
            finish()
        }
    }
}
