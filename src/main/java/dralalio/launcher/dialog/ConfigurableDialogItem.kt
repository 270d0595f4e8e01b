/*
 * Describes a sheet dialog page whose contents are set up once, through a builder lambda passed to
 * the constructor. The constructor runs that lambda against a fresh Builder, then copies each
 * builder field into the item's own properties, so changes made to the builder afterwards do not
 * reach the item. The item then hands itself to a SimpleSheetDialog presenter, which reads these
 * properties.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.CoroutineScope

open class ConfigurableDialogItem(
    component: AppComponent,
    val cancelable: Boolean = true,
    block: Builder.() -> Unit
) : DialogPage() {

    /**
     * This is declared before the init block, so it is already set when the builder lambda runs.
     * The Builder's resource-id overloads read it through the outer instance.
     */
    val context = component.context

    /**
     * Each call creates a new SimpleSheetDialog, which reads its settings from this item.
     */
    override fun createPresenter(host: DialogHost): BaseDialogPresenter<out DialogPage> = SimpleSheetDialog(host, this)

    val title: CharSequence?
    val message: CharSequence?
    val neutralHandler: ((dialog: SimpleSheetDialog, v: View) -> Unit)?
    val positiveHandler: ((dialog: SimpleSheetDialog, v: View) -> Unit)?
    val onCancel: (() -> Unit)?
    val neutralText: CharSequence?
    var neutralSubtitle: CharSequence?
        private set
    val positiveText: CharSequence?
    val background: Drawable?
    val icon: Drawable?
    val canceledOnTouchOutside: Boolean
    val messageHtml: Boolean
    val theme: Int
    val contentHandler: ((dialog: CoroutineScope, v: View) -> Unit)?
    val dismissOnClick: Boolean

    /**
     * If the block calls the same setter twice, the later call wins, because each setter only
     * overwrites builder fields.
     */
    init {
        val builder = Builder()
        block(builder)
        title = builder.title
        message = builder.message
        neutralHandler = builder.neutralHandler
        positiveHandler = builder.positiveHandler
        onCancel = builder.onCancel
        neutralText = builder.neutralText
        neutralSubtitle = builder.neutralSubtitle
        positiveText = builder.positiveText
        background = builder.background
        icon = builder.icon
        // This takes its value from Builder.cancelable, which defaults to true and is changed by
        // setIcon. It does not come from the constructor's cancelable parameter.
        canceledOnTouchOutside = builder.cancelable
        messageHtml = builder.messageHtml
        theme = builder.theme
        contentHandler = builder.contentHandler
        dismissOnClick = builder.dismissOnClick
    }

    /**
     * Builder is an inner class so that its Int overloads can load strings and drawables through
     * the item's context.
     */
    inner class Builder {

        fun setPositiveButton(
            @StringRes textRes: Int,
            handler: ((dialog: SimpleSheetDialog, v: View) -> Unit)? = null
        ) {
            setPositive(context.getText(textRes), handler)
        }

        fun setPositive(text: CharSequence, handler: ((dialog: SimpleSheetDialog, v: View) -> Unit)?) {
            positiveText = text
            positiveHandler = handler
        }

        /**
         * Each call stores the message and its html flag together, so a later call without html
         * clears an earlier html flag.
         */
        fun setMessage(@StringRes messageRes: Int, html: Boolean = false) {
            setMessage(context.getText(messageRes), html)
        }

        fun setMessage(msg: CharSequence, html: Boolean = false) {
            message = msg
            messageHtml = html
        }

        fun setTitle(@StringRes titleRes: Int) {
            setTitle(context.getText(titleRes))
        }

        fun setTitle(title: CharSequence) {
            this.title = title
        }

        fun setIcon(@DrawableRes iconRes: Int, cancelable: Boolean) {
            setIcon(context.getDrawable(iconRes), cancelable)
        }

        fun setIcon(icon: Drawable?, cancelable: Boolean) {
            this.icon = icon
            this.cancelable = cancelable
        }

        fun setBackground(@DrawableRes backgroundRes: Int) {
            setBackground(context.getDrawable(backgroundRes))
        }

        fun setBackground(drawable: Drawable?) {
            background = drawable
        }

        /**
         * The builder default is false, and calling this with no argument turns it on.
         */
        fun setDismissOnClick(dismiss: Boolean = true) {
            dismissOnClick = dismiss
        }

        /**
         * This sets the style and the content handler as a pair, so calling it with a null handler
         * clears any handler set earlier.
         */
        fun setTheme(@StyleRes theme: Int, handler: ((dialog: CoroutineScope, v: View) -> Unit)?) {
            this.theme = theme
            contentHandler = handler
        }

        /**
         * A subtitleRes of 0, the default, gives a null subtitle. For example, setNeutral(textRes)
         * stores only the text, with no subtitle and no handler.
         */
        fun setNeutral(
            @StringRes textRes: Int,
            @StringRes subtitleRes: Int = 0,
            handler: ((dialog: SimpleSheetDialog, v: View) -> Unit)? = null
        ) {
            setNeutral(
                context.getText(textRes), if (subtitleRes != 0) context.getText(subtitleRes) else null, handler
            )
        }

        fun setNeutral(
            text: CharSequence,
            subtitle: CharSequence?,
            handler: ((dialog: SimpleSheetDialog, v: View) -> Unit)?
        ) {
            neutralText = text
            neutralSubtitle = subtitle
            neutralHandler = handler
        }

        var message: CharSequence? = null
        var messageHtml = false
        var positiveText: CharSequence? = null
        var positiveHandler: ((dialog: SimpleSheetDialog, v: View) -> Unit)? = null
        var onCancel: (() -> Unit)? = null
        /**
         * title, background and dismissOnClick have private setters, so the block must go through
         * setTitle, setBackground and setDismissOnClick. The other fields may be assigned
         * directly.
         */
        var title: CharSequence? = null
            private set
        var neutralText: CharSequence? = null
        var neutralSubtitle: CharSequence? = null
        var neutralHandler: ((dialog: SimpleSheetDialog, v: View) -> Unit)? = null
        var icon: Drawable? = null
        var background: Drawable? = null
            private set
        var contentHandler: ((dialog: CoroutineScope, v: View) -> Unit)? = null
        var theme: Int = 0
        var cancelable = true
        var dismissOnClick = false
            private set
    }

}
