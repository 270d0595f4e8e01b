/*
 * Builds a bottom sheet from a ConfigurableDialogItem. The constructor looks up views in the
 * inflated layout and can inflate an extra layout, which it passes to contentHandler. It then
 * shows or hides each view according to whether the matching item field is set. For cancelable
 * items, button clicks run the item's handler and then onBackPressed. The bottom padding follows
 * the system window inset, the entry animation starts after the insets arrive, and every detach
 * calls onCancel.
 */
package dralalio.launcher.dialog

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.util.AppDispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class SimpleSheetDialog(host: DialogHost, item: ConfigurableDialogItem) :
    SheetDialog<ConfigurableDialogItem>(host, item, R.layout.dialog_sheet_simple) {

    companion object

    private val titleView =
        rootContainer.findViewById<TextView>(R.id.title_text_view)
    private val contentView =
        rootContainer.findViewById<TextView>(R.id.content_text_view)
    private val largeImageView =
        rootContainer.findViewById<ImageView>(R.id.large_image_view)
    private val smallImageView =
        rootContainer.findViewById<ImageView>(R.id.small_image_view)
    private val positiveButton =
        rootContainer.findViewById<TextView>(R.id.button_positive)
    private val negativeButton =
        rootContainer.findViewById<TextView>(R.id.button_negative)
    private val proBadge =
        rootContainer.findViewById<View>(R.id.pro_badge)

    init {
        // A nonzero theme is used as a layout resource: it is inflated without attaching, then
        // added to the container. The handler receives this dialog and the inflated view.
        if (item.theme != 0) {
            val container =
                rootContainer.findViewById<ViewGroup>(R.id.content_view_container).apply {
                    visibility = View.VISIBLE
                }
            val themeContent =
                inflater.inflate(item.theme, container, false).also {
                    container.addView(it)
                }
            item.contentHandler?.invoke(this, themeContent)
        }

        titleView.apply {
            if (item.title.isNullOrEmpty()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                text = item.title
            }
        }

        when {
            item.message != null -> {
                contentView.apply {
                    visibility = View.VISIBLE
                    // LinkMovementMethod makes link spans in the message clickable, and the
                    // SPANNABLE buffer keeps those spans.
                    if (item.messageHtml) {
                        movementMethod = LinkMovementMethod.getInstance()
                        setText(item.message, TextView.BufferType.SPANNABLE)
                    } else {
                        text = item.message
                    }
                }
            }
            else -> contentView.visibility = View.GONE
        }

        // This check runs after the block above, so it decides the final state. An empty message
        // hides the view the block made visible, and a non-empty one is set again as plain text.
        item.message.isNullOrEmpty().let {
            if (!it) {
                contentView.apply {
                    visibility = View.VISIBLE
                    text = item.message
                }
            } else {
                contentView.visibility = View.GONE
            }
        }

        smallImageView.apply {
            when (val icon = item.background) {
                null -> visibility = View.GONE
                else -> {
                    visibility = View.VISIBLE
                    // When canceledOnTouchOutside is false, the tint is cleared so the drawable
                    // keeps its own colours; otherwise the layout's tint stays.
                    if (!item.canceledOnTouchOutside) {
                        imageTintList = null
                    }
                    setImageDrawable(icon)
                }
            }
        }

        largeImageView.apply {
            when (item.icon) {
                null -> visibility = View.GONE
                else -> {
                    visibility = View.VISIBLE
                    setImageDrawable(item.icon)
                }
            }
        }

        // A second line of smaller text is appended below the positive label when present
        val positiveText =
            if (item.neutralSubtitle.isNullOrEmpty())
                item.positiveText
            else SpannableStringBuilder().also {
                it.append(item.positiveText)
                it.append('\n')
                it.append(
                    item.neutralSubtitle,
                    RelativeSizeSpan(0.857142857f),
                    0
                )
            }

        // With a subtitle, the builder holds at least the newline, so the button is shown whenever
        // a subtitle is set.
        positiveText.apply {
            if (isNullOrEmpty()) {
                positiveButton.visibility = View.GONE
            } else {
                positiveButton.apply {
                    visibility = View.VISIBLE
                    text = positiveText
                }
            }
        }

        item.neutralText.apply {
            if (isNullOrEmpty()) {
                negativeButton.visibility = View.GONE
            } else {
                negativeButton.apply {
                    visibility = View.VISIBLE
                    text = item.neutralText
                }
            }
        }

        // The item's handler runs before onBackPressed, and onBackPressed runs only for cancelable
        // items.
        positiveButton.setOnClickListener {
            item.positiveHandler?.invoke(this, it)
            if (item.cancelable) {
                onBackPressed()
            }
        }
        negativeButton.setOnClickListener {
            item.neutralHandler?.invoke(this, it)
            if (item.cancelable) {
                onBackPressed()
            }
        }

        // The bottom padding is the padding passed to the listener plus the bottom system window
        // inset. For example, 16 + 48 gives 64 px.
        AppDispatchers.setInsetsListener(rootContainer) { view, insets, padding, margin ->
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                padding.bottom + insets.systemWindowInsetBottom
            )
        }

        proBadge.visibility =
            if (item.dismissOnClick) View.VISIBLE else View.GONE
    }

    override fun onInsetsApplied() {
        super.onInsetsApplied()
        // The entry animation runs 300 ms after the insets are applied, in a coroutine started
        // from this dialog.
        launch {
            delay(300)
            animateIn(true)
        }
    }

    /**
     * onCancel runs on every detach, not only when the user cancels.
     */
    override fun detach() {
        super.detach()
        model.onCancel?.invoke()
    }
}
