/*
 * Shows one prompt answer as a list item with a label, an icon and a button caption. It takes its
 * prompt kind and purchase callbacks from the ChoiceSettings in an AnswerButtonContext, which also
 * supplies the LauncherCore host and the Android context used to resolve the resource-id defaults.
 * Binding puts the caption in the prompt holder's text view. A click runs the base handling, then
 * the caller's listener, then records the choice through the launcher's sesameManager.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.KeyEncoder

/**
 * When label, button or icon are not passed, the defaults are looked up from the matching resource
 * ids through the host's Android context.
 */
class AnswerButton(
    buttonContext: AnswerButtonContext,
    labelRes: Int = 0,
    label: CharSequence = buttonContext.androidContext.getString(labelRes),
    buttonRes: Int = R.string.button_okay,
    button: CharSequence = buttonContext.androidContext.getString(buttonRes),
    iconRes: Int = 0,
    icon: Drawable? = buttonContext.androidContext.getDrawable(iconRes),
    val style: HomeSection = HomeSection.INFO,
    private val clickListener: (item: AnswerButton, view: View) -> Unit,
) : BaseChoiceItem(
    buttonContext.host, 3, KeyEncoder.encodeCategory(buttonContext.settings.promptKind), label, icon
), ChoiceItem {
    private val button: CharSequence
    val choice: PromptKind
    private val key: PurchaseCallbacks
    override val kind: HomeSection
        get() = style

    override val nameComparator: Int
        get() = choice.ordinal

    override fun bindHolder(viewHolder: ItemViewHolderFactory.ItemViewHolder) {
        super.bindHolder(viewHolder)
        // Any other holder type fails here with IllegalArgumentException, before the caption is
        // written.
        require(viewHolder is ItemViewHolderFactory.PromptHolder) { "Failed requirement for $viewHolder" }
        viewHolder.textView.visibility = View.VISIBLE
        viewHolder.textView.text = button
    }

    override fun equals(other: Any?): Boolean {
        // Two buttons are equal whenever their prompt kinds match, whatever their label, icon,
        // caption or style.
        return other is AnswerButton && other.choice == choice
    }

    override fun hashCode(): Int {
        return 31 * super.hashCode() + choice.ordinal
    }

    override fun toString(): String {
        return "BAnswzWOWg{JAnswymkY=$choice}"
    }

    override fun onItemClick(viewHolder: ItemViewHolderFactory.ItemViewHolder, view: View) {
        super.onItemClick(viewHolder, view)
        clickListener(this, view)
        // The choice is recorded only after the listener returns, so if the listener throws,
        // nothing is recorded.
        launcher.sesameManager.record(choice, key)
    }

    class AnswerButtonContext(
        val host: LauncherCore,
        val settings: ChoiceSettings
    ) {
        val androidContext: Context
            get() = host.context
    }

    /**
     * Fields are filled from the context's settings once, at construction, so later changes to
     * those settings do not reach this item.
     */
    init {
        this.button = button
        choice = buttonContext.settings.promptKind
        key = buttonContext.settings.purchaseCallbacks
    }
}
