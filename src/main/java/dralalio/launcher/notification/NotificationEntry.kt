/*
 * Wraps one posted StatusBarNotification together with its ranking data and turns it into what the
 * launcher shows. It builds a lazy header (app name, title, short text, timestamp) and a cached
 * ViewState with title, body, icons, action chips and a reply action, and it binds these onto
 * compact and full view holders. The layout type, computed once from template, badge permission,
 * importance, clearability and category, drives ordering in isHigherPriorityThan and
 * isMoreRecentThan and how much text is shown. getViewState must run before bind, which reads only
 * the cached state, and colors are applied to that state per theme at bind time. Equality and
 * hashing use only the notification key, while isSamePostAs also compares post time.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.get

import app.launcher.ItemInfo
import app.launcher.ErrorReporter
import app.launcher.ItemViewHolderFactory
import app.launcher.ColorAndWPManager

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.imported.ColorExtractor
import dralalio.launcher.util.ViewStyler
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.getDimensionValue
import dralalio.launcher.util.ensureChildCount
import dralalio.launcher.util.resolveData

import com.google.android.material.chip.Chip

import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import com.google.android.material.chip.ChipGroup

class NotificationEntry(
    private val statusBarNotification: StatusBarNotification,
    private val context: Context,
    private val canShowBadge: Boolean,
    private val matchesInterruptionFilter: Boolean,
    private val smartReplies: List<CharSequence>,
    private val smartActions: List<Notification.Action>,
    private val importance: Int,
    private var updateTime: Long,
    private val extraActions: Collection<ChipAction>
) {

    /**
     * Fills the ranking fields by SDK level: before API 26 a badge is always allowed and
     * importance comes from mapImportance on the legacy priority; before API 29 smart replies and
     * actions are empty lists.
     */
    constructor(
        statusBarNotification: StatusBarNotification,
        context: Context,
        ranking: NotificationListenerService.Ranking,
        updateTime: Long = 0,
        extraActions: Collection<ChipAction> = listOf()
    ) : this(
        statusBarNotification,
        context,
        if (SdkLevels.hasApi26) ranking.canShowBadge() else true,
        ranking.matchesInterruptionFilter(),
        (if (SdkLevels.hasApi29) ranking.smartReplies else null) ?: listOf(),
        (if (SdkLevels.hasApi29) ranking.smartActions else null) ?: listOf(),
        if (SdkLevels.hasApi26) ranking.importance else mapImportance(
            statusBarNotification.notification.priority
        ),
        updateTime,
        extraActions
    )

    /**
     * Set only by markDismissed and never cleared; ChipSelector ranks dismissed entries below live
     * ones.
     */
    private var dismissed = false
    private val helper = PackageUserKey(statusBarNotification)
    private val notification = statusBarNotification.notification
    private val extras = notification.extras
    private val category = notification.category
    private val template = extras.getString(Notification.EXTRA_TEMPLATE)
    /**
     * A summary needs both a group and the FLAG_GROUP_SUMMARY flag.
     */
    val isGroupSummary =
        notification.group != null && notification.flags and Notification.FLAG_GROUP_SUMMARY != 0
    /**
     * An ongoing notification is not clearable; this affects cancel, shouldPeek, the layout type
     * and the list item's position.
     */
    val isClearable = notification.flags and Notification.FLAG_ONGOING_EVENT == 0
    /**
     * Computed once at construction, so it reflects the template, ranking and flags of this post;
     * it must stay declared after template, category and isClearable, which computeLayoutType
     * reads.
     */
    private val layoutType = computeLayoutType()

    /**
     * Built on first use with the default synchronized lazy and then shared by the compact
     * binding, the title fallback, the timestamp and toString.
     */
    private val lazyHeader = lazy { buildHeader() }
    /**
     * Empty until getViewState stores the first built state; bind reads only this field.
     */
    private val cachedViewState = AtomicReference<ViewState>()

    // Media playback and custom-view notifications
    private val lazyVisible = lazy(LazyThreadSafetyMode.NONE) {
        template == Notification.MediaStyle::class.java.name ||
                category == Notification.CATEGORY_TRANSPORT ||
                extras.get("android.mediaSession") != null ||
                extras.getBoolean("android.contains.customView", false)
    }

    val color: Int
        get() = notification.color

    /**
     * Null for ungrouped notifications; isMoreRecentThan and ChipSelector.pickBest treat null as
     * ungrouped.
     */
    val groupKey: String?
        get() = notification.group

    private val sortKey: String?
        get() = notification.sortKey

    /**
     * Returns false without acting when the entry is ongoing and not forced, or when no listener
     * instance exists. Otherwise it returns true even when cancelling threw; in that case the
     * notification is passed to onNotificationEvent with false and the exception is logged.
     */
    fun cancel(core: LauncherCore, force: Boolean): Boolean {
        if (!isClearable && !force) {
            return false
        }
        val service = NotificationListener.getInstance()
        try {
            service ?: return false

            // For a grouped child, the summary that summaryIfOnlyChild returns, if any, is
            // cancelled together with this child.
            if (!isGroupSummary && groupKey != null) {
                core.notificationManager.summaryIfOnlyChild(this)?.let {
                    service.cancelNotification(it.getKey())
                }
            }
            service.cancelNotification(getKey())
        } catch (e: Exception) {
            core.notificationManager.onNotificationEvent(
                statusBarNotification,
                false,
                null
            )
            ErrorReporter.logException(e)
        }
        return true
    }

    /**
     * Uses the full-screen intent when there is no content intent. After a successful launch an
     * auto-cancel notification is cancelled with force; after a failed launch an error is shown
     * and false is returned.
     */
    fun openContent(core: LauncherCore, view: View): Boolean {
        val intent = notification.contentIntent ?: notification.fullScreenIntent
        val started = AppLauncher.tryLaunchActivity(context, intent, null, view)
        var handled = true
        if (started) {
            if (isAutoCancel()) {
                cancel(core, true)
            }
        } else {
            ErrorReporter.showError(context)
            handled = false
        }
        return handled
    }

    /**
     * Runs at most once per ViewState: consumed is set atomically, so every later call returns
     * null. Otherwise it returns a new entry with the suggested chips as its extra actions, or
     * null when no suggestion was found; the new entry builds its own ViewState, in which
     * collectActions appends those chips.
     */
    fun toGroupedEntry(): NotificationEntry? {
        val state = getViewState()
        if (state.consumed.getAndSet(true)) {
            return null
        }

        val suggestionList = ReplySuggestions.suggest(
            state.text, getWhenMillis(), context
        )
        if (suggestionList.isEmpty()) {
            return null
        }

        return NotificationEntry(
            statusBarNotification,
            context,
            canShowBadge,
            matchesInterruptionFilter,
            smartReplies,
            smartActions,
            importance,
            updateTime,
            suggestionList
        )
    }

    /**
     * Night mode always uses the dark on-background color. In day mode the notification's own
     * color is used, and the default icon color replaces it when it is transparent (0).
     */
    fun colorFor(night: Boolean): Int {
        return if (night) {
            ContextCompat.getColor(context, R.color.on_background_dark)
        } else if (color != Color.TRANSPARENT) {
            color
        } else {
            ContextCompat.getColor(
                context,
                R.color.notification_icon_default_color
            )
        }
    }

    /**
     * Reads the ApplicationInfo from the first extras key if present, else from the second;
     * returns null when no ApplicationInfo is found.
     */
    private fun getAppName(): String? {
        val appInfoKey = if (extras.containsKey(
                "android.appInfo"
            )
        ) "android.appInfo" else "android.rebuild.applicationInfo"
        return extras.getParcelable<ApplicationInfo>(appInfoKey)?.let {
            context.packageManager.getApplicationLabel(it).toString()
        }
    }

    /**
     * A timestamp is built only when EXTRA_SHOW_WHEN is set and the when time is non-zero.
     */
    private fun buildHeader(): Header {
        val appName: String? = getAppName()
        val (title, text) = buildTitlePair(appName)

        var timestamp: RelativeTimestamp? = null
        if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && getWhenMillis() != 0L) {
            timestamp = RelativeTimestamp(context, getWhenMillis())
        }
        return Header(appName, title, text, timestamp)
    }

    private fun isAutoCancel() = notification.flags and Notification.FLAG_AUTO_CANCEL != 0

    private fun isConversationLayout() = layoutType == CONVERSATION_LAYOUT

    private fun appendText(builder: StringBuilder) {
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        if (!text.isNullOrEmpty()) {
            builder.append(text)
            builder.append('\n')
        }
    }

    /**
     * Layout values rank DEFAULT < MINIMAL < LARGE < CONVERSATION. A template outside BIG_STYLES
     * gets DEFAULT. Otherwise, no badge permission, an ongoing notification or minimum importance
     * gives MINIMAL. A message category gives CONVERSATION, a category in LOW_CATEGORIES gives
     * MINIMAL, and anything else gives LARGE. For example, a clearable BigTextStyle email at
     * default importance is LARGE.
     */
    private fun computeLayoutType(): Int {
        if (template == null || BIG_STYLES.contains(template)) {
            if (!canShowBadge) {
                return MINIMAL_LAYOUT
            }
            val lowImportance = importance == NotificationManager.IMPORTANCE_MIN
            if (isClearable && !lowImportance) {
                if (category != null) {
                    if (category == Notification.CATEGORY_MESSAGE) {
                        return CONVERSATION_LAYOUT
                    }
                    if (LOW_CATEGORIES.contains(category)) {
                        return MINIMAL_LAYOUT
                    }
                }
                return LARGE_LAYOUT
            }
            return MINIMAL_LAYOUT
        }
        return DEFAULT_LAYOUT
    }

    /**
     * True only for LARGE and CONVERSATION; ChipSelector selects only such entries.
     */
    fun isBigLayout() = layoutType > MINIMAL_LAYOUT

    /**
     * True for every layout except DEFAULT.
     */
    fun isStyled() = layoutType > DEFAULT_LAYOUT

    fun matchesKey(notification: StatusBarNotification?): Boolean {
        return notification != null && getKey() == notification.key
    }

    fun isSamePostAs(entry: NotificationEntry): Boolean {
        return isSameNotification(entry.statusBarNotification)
    }

    /**
     * Renders the car extender's unread conversation: non-empty participant names joined by commas
     * in bold, then each non-empty message. Messages before the last are wrapped in a newline and
     * a half-size newline. Returns false, leaving the builder untouched, when there is no unread
     * conversation, no participants or no messages.
     */
    private fun appendCarUnread(builder: SpannableStringBuilder): Boolean {
        val unreadConversation =
            Notification.CarExtender(notification).unreadConversation ?: return false
        val participants = unreadConversation.participants
        val messages = unreadConversation.messages

        if (participants.isNullOrEmpty() || messages.isNullOrEmpty()) {
            return false
        }

        val participantsBuilder = StringBuilder()
        participants.forEachIndexed { index, it ->
            if (!it.isNullOrEmpty()) {
                participantsBuilder.append(it)
                if (index < unreadConversation.participants.size - 1) {
                    participantsBuilder.append(", ")
                }
            }
        }
        if (participantsBuilder.isNotEmpty()) {
            builder.append(participantsBuilder, boldSpan(), 0).append('\n')
        }
        messages.forEachIndexed { index, charSequence ->
            if (!charSequence.isNullOrEmpty()) {
                if (index < messages.size - 1) {
                    builder.append('\n')
                }
                builder.append(charSequence)
                if (index < messages.size - 1) {
                    builder.append("\n", smallSpan(), 0)
                }
            }
        }
        appendSummary(builder)
        return true
    }

    private fun appendBody(builder: SpannableStringBuilder) {
        // Only where hasApi23 holds and hasApi24 does not; when the car data yields nothing, the
        // template handling below still runs.
        if (!SdkLevels.hasApi24 && extras.containsKey("android.car.EXTENSIONS") && SdkLevels.hasApi23) {
            if (appendCarUnread(builder)) {
                return
            }
        }

        when (template) {
            // Inbox lines are joined with a newline plus a half-size newline, and empty lines are
            // skipped.
            Notification.InboxStyle::class.java.name -> {
                val bigArray = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (bigArray != null && bigArray.isNotEmpty()) {
                    bigArray.forEachIndexed { i, it ->
                        if (!TextUtils.isEmpty(it)) {
                            builder.append(it)
                            if (i < bigArray.size - 1) {
                                builder.append("\n").append("\n", smallSpan(), 0)
                            }
                        }
                    }
                }
                appendSummary(builder)
            }
            Notification.BigTextStyle::class.java.name -> {
                val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                }
                appendSummary(builder)
            }
            // Big picture uses its big text, or the plain text when the big text is empty.
            Notification.BigPictureStyle::class.java.name -> {
                var bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                } else {
                    bigText = extras.getCharSequence(Notification.EXTRA_TEXT)
                    if (!TextUtils.isEmpty(bigText)) {
                        builder.append(bigText)
                    }
                }
                appendSummary(builder)
            }
            else -> {
                val text = extras.getCharSequence(Notification.EXTRA_TEXT)
                if (!TextUtils.isEmpty(text)) {
                    builder.append(text)
                }
            }
        }
    }

    fun setUpdateTime(updateTime: Long) {
        this.updateTime = updateTime
    }

    fun getUpdateTime(): Long {
        return updateTime
    }

    /**
     * Defines the order ChipSelector keeps. Grouped entries come before ungrouped ones, and groups
     * compare by key in descending string order. Within a group the summary comes first, then a
     * non-null sort key beats a null one, and smaller sort keys come first; remaining ties go to
     * isHigherPriorityThan. With no group on either side this returns false, so a new ungrouped
     * entry is inserted after the ungrouped entries already held.
     */
    fun isMoreRecentThan(entry: NotificationEntry): Boolean {
        val group = groupKey
        val otherGroup = entry.groupKey

        if (group == null || otherGroup == null) {
            return group != null
        }

        val keyDiff = group.compareTo(otherGroup)

        if (keyDiff != 0) {
            return keyDiff > 0
        }

        val summary = isGroupSummary

        val otherSummary = entry.isGroupSummary

        if (summary && !otherSummary) {
            return true
        } else if (!summary && otherSummary) {
            return false
        }

        val sortKey = sortKey
        val otherSortKey = entry.sortKey
        if (sortKey == null || otherSortKey == null) {
            return sortKey != null
        }

        val sortDiff = sortKey.compareTo(otherSortKey)
        if (sortDiff != 0) {
            return sortDiff < 0
        }

        return isHigherPriorityThan(entry)
    }

    fun hasSameKey2(entry: NotificationEntry): Boolean {
        return hasSameKey(entry)
    }

    /**
     * Compares layout type, then importance, then the when time; the higher value wins each step,
     * and entries equal on all three return false.
     */
    fun isHigherPriorityThan(entry: NotificationEntry): Boolean {
        if (layoutType != entry.layoutType) {
            return layoutType > entry.layoutType
        }

        if (importance != entry.importance) {
            return importance > entry.importance
        }

        return getWhenMillis() > entry.getWhenMillis()
    }

    /**
     * Both key and post time must match, so a re-post under the same key counts as a different
     * post.
     */
    fun isSameNotification(notification: StatusBarNotification?): Boolean {
        return notification != null && statusBarNotification.postTime == notification.postTime &&
                getKey() == notification.key
    }

    /**
     * Compares only the ranking fields this entry copied, as far as the SDK level provides them.
     * Smart actions and replies are compared by count, not content, and a null ranking list
     * matches only an empty stored list.
     */
    fun matchesRanking(ranking: NotificationListenerService.Ranking): Boolean {
        if (ranking.matchesInterruptionFilter() != matchesInterruptionFilter) {
            return false
        }

        if (!SdkLevels.hasApi26) {
            return true
        }

        if (ranking.canShowBadge() != canShowBadge) {
            return false
        }

        if (!SdkLevels.hasApi29) {
            return true
        }

        if (ranking.smartActions == null) {
            if (smartActions.isNotEmpty()) {
                return false
            }
        } else if (ranking.smartActions.size != smartActions.size) {
            return false
        }

        if (ranking.smartReplies == null) {
            if (smartReplies.isNotEmpty()) {
                return false
            }
        } else if (ranking.smartReplies.size != smartReplies.size) {
            return false
        }

        return true
    }

    /**
     * The subtitle and time views are both hidden when the header has no timestamp text.
     */
    fun setSubtitle(holder: ItemViewHolderFactory.CompactViewHolder) {
        val timeString = timeString
        val hasTimeString = !timeString.isNullOrEmpty()
        holder.subtitleView.visibility = if (hasTimeString) View.VISIBLE else View.GONE

        holder.timeView.apply {
            if (hasTimeString) {
                visibility = View.VISIBLE
                text = timeString
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Shows the app label as the title, the header title in the spacer view and the header text
     * below it, with three lines for a conversation layout and one otherwise; maxLines is written
     * only when it differs.
     */
    fun bindCompact(
        app: ItemInfo,
        holder: ItemViewHolderFactory.CompactViewHolder
    ) {
        val header = getHeader()
        val title = header.title
        val bodyText = header.text
        setSubtitle(holder)
        holder.titleView.text = app.getLabel()

        val hasTitle = isTextEnabled() && !title.isNullOrEmpty()
        val hasText = isTextEnabled() && bodyText.isNotEmpty()

        holder.itemViewHolderSpacer.apply {
            if (hasTitle) {
                visibility = View.VISIBLE
                setText(title)
            } else {
                visibility = View.GONE
            }
        }

        holder.textView.apply {
            if (hasText) {
                visibility = View.VISIBLE
                val lines = if (isConversationLayout()) 3 else 1
                if (maxLines != lines) {
                    maxLines = lines
                }
                setText(bodyText)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * The state is built outside any lock, so two threads can both build one. compareAndSet keeps
     * the first stored state, but a caller that loses the race still returns its own copy, which
     * is not stored.
     */
    fun getViewState(): ViewState {
        var state: ViewState? = cachedViewState.get()
        if (state == null) {
            state = buildViewState()
            cachedViewState.compareAndSet(null, state)
        }
        return state
    }

    /**
     * The body goes through a PrecomputedText future using textMetricsParamsCompat, so text
     * measurement runs on a background executor. The spacer view is always hidden in this layout.
     */
    private fun bindImages(holder: ItemViewHolderFactory.NotificationViewHolder, state: ViewState) {
        val largeIconDrawable = state.largeIcon
        val bigPictureDrawable = state.bigPicture
        val text = state.text

        val hasText = text.isNotEmpty()

        holder.imageView.apply {
            if (largeIconDrawable != null) {
                visibility = View.VISIBLE
                setImageDrawable(largeIconDrawable)
            } else {
                visibility = View.GONE
            }
        }

        holder.itemViewHolderSpacer.visibility = View.GONE

        holder.textView.apply {
            if (hasText) {
                visibility = View.VISIBLE
                setTextFuture(
                    PrecomputedTextCompat.getTextFuture(
                        text, textMetricsParamsCompat, null
                    )
                )
            } else {
                visibility = View.GONE
            }
        }

        holder.largeImageView.apply {
            if (bigPictureDrawable != null) {
                visibility = View.VISIBLE
                setImageDrawable(bigPictureDrawable)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * The title falls back to the app name when the state title is empty, and the view is hidden
     * when both are empty.
     */
    private fun bindTitle(holder: ItemViewHolderFactory.NotificationViewHolder, state: ViewState) {
        val title = state.title
        val appName = getHeader().app
        val smallIcon = state.smallIcon

        val hasTitle = !title.isNullOrEmpty()

        holder.titleView.apply {
            if (hasTitle || !appName.isNullOrEmpty()) {
                visibility = View.VISIBLE
                text = if (hasTitle) title else appName
            } else {
                visibility = View.GONE
            }
        }

        setSubtitle(holder)

        holder.iconView.apply {
            // The small icon is only shown when there is no large icon
            if (state.largeIcon == null && smallIcon != null) {
                visibility = View.VISIBLE
                setImageDrawable(smallIcon)
            } else {
                visibility = View.GONE
            }
        }
    }

    fun getPostTime(): Long {
        return statusBarNotification.postTime
    }

    fun getKey(): String {
        return statusBarNotification.key
    }

    fun getHelper(): PackageUserKey {
        return helper
    }

    fun isVisible(): Boolean {
        return lazyVisible.value
    }

    fun getWhenMillis(): Long {
        return notification.`when`
    }

    private val timeString: String?
        get() = getHeader().timestamp?.getTimeString()

    /**
     * True for a clearable notification with no category or a social, recommendation or promo
     * category, unless its importance is exactly IMPORTANCE_HIGH.
     */
    fun shouldPeek(): Boolean {
        return (category == null || SHORT_CATEGORIES.contains(category))
                && isClearable && importance != NotificationManager.IMPORTANCE_HIGH
    }

    private fun hasSameKey(
        other: NotificationEntry?
    ) = other != null && getKey() == other.getKey()

    /**
     * Equality by key only, consistent with hashCode; ChipSelector's list removal relies on this,
     * so an updated post replaces the old entry.
     */
    override fun equals(other: Any?): Boolean {
        return other is NotificationEntry && hasSameKey(other)
    }

    override fun hashCode(): Int {
        return Objects.hash(getKey())
    }

    override fun toString(): String {
        return "${getHeader().app}: ${getHeader().title} - ${getHeader().text}"
    }

    private class MessageItem(
        val sender: CharSequence?,
        val text: CharSequence,
        val icon: Drawable?
    )

    /**
     * Requires getViewState to have run first, since with no cached state it throws
     * IllegalArgumentException. Colors are refreshed before the title, images and chips are bound.
     */
    fun bind(
        core: LauncherCore,
        holder: ItemViewHolderFactory.NotificationViewHolder,
        bubble: Boolean
    ) {
        val state = cachedViewState.get() ?: throw IllegalArgumentException("Failed requirement.")
        applyColorsIfChanged(holder.itemView.context, state)
        bindTitle(holder, state)
        bindImages(holder, state)
        bindSmartReplies(core, holder, state, bubble)
    }

    /**
     * darkTheme starts null, so the first bind always applies colors; later binds recompute them
     * only when the theme flips.
     */
    private fun applyColorsIfChanged(
        context: Context,
        state: ViewState
    ) {
        val night = ColorAndWPManager.getUseBlackAsDarkTheme(context)
        if (state.darkTheme != night) {
            applyColors(context, state)
        }
    }

    /**
     * Puts action chips first and reply chips after them in one ChipGroup. When a reply action
     * exists and bubble is true, action 0 is skipped, because buildViewState moved the reply's
     * action there. Example: 3 actions, a reply with 2 replies and bubble true give actionCount 2
     * (actions 1 and 2) and replies at child indexes 2 and 3, 4 children in all.
     */
    private fun bindSmartReplies(
        core: LauncherCore,
        holder: ItemViewHolderFactory.NotificationViewHolder,
        state: ViewState,
        bubble: Boolean
    ) {
        val actionList = state.actions
        val replyAction = state.replyAction

        // The reply action itself is offered through the reply chips
        val hasNotificationReply = replyAction != null && bubble

        val replyChipGroup = holder.chipGroup

        val actionOffset = if (hasNotificationReply) 1 else 0
        val actionCount = actionList.size - actionOffset
        val replyList = replyAction?.replies
        val replyCount = (replyList?.size ?: 0)
        val totalChildren = replyCount + actionCount

        val context = holder.itemView.context

        ensureChildCount(
            replyChipGroup,
            totalChildren,
            ChipViewFactory(context, core)
        )

        for (index in 0 until replyChipGroup.childCount) {
            if (index < actionCount) {
                val action = actionList[index + actionOffset]
                val chipView = replyChipGroup[index] as Chip

                // Action chips take the tint and chip background set by applyColors, and clicks go
                // through handleActionClick.
                chipView.apply {
                    text = action.text
                    tag = action
                    chipIcon = action.icon
                    chipStrokeWidth = 0f
                    setTextColor(state.tintColor)
                    setChipBackgroundColor(state.chipBackgroundColor)
                    setOnClickListener {
                        handleActionClick(
                            core, state, action, it
                        )
                    }
                }
            } else {
                // Reply chips use theme colors and a stroke instead of the notification's tint;
                // clicking inserts the chip's text as a smart reply.
                val backgroundColor = ColorStateList.valueOf(
                    resolveData(replyChipGroup.context, R.attr.backgroundColor)
                )
                val strokeWidth = getDimensionValue(this.context, R.dimen.notification_reply_chip_stroke_width)
                val replyText = replyList!![index - actionCount]

                val chipView = replyChipGroup[index] as Chip

                chipView.apply {
                    text = replyText
                    tag = replyText
                    chipIcon = null
                    chipStrokeWidth = strokeWidth
                    setTextColor(
                        resolveData(replyChipGroup.context, R.attr.onBackgroundSecondaryColor)
                    )
                    chipBackgroundColor = backgroundColor
                    setOnClickListener(
                        ChipClickListener(
                            this,
                            replyText,
                            strokeWidth,
                            replyChipGroup,
                            backgroundColor,
                            core,
                            replyAction!!
                        )
                    )
                }
            }
        }
    }

    /**
     * A chip wrapping the same native action as the reply is handed to the actions manager as a
     * reply; any other chip launches its own pending intent.
     */
    private fun handleActionClick(
        core: LauncherCore, state: ViewState, chipAction: ChipAction, feedbackView: View
    ): Boolean {
        val replyContext = state.replyAction?.takeIf {
            chipAction.action == it.nativeAction
        }

        if (replyContext != null) {
            return core.actionsManager.handleNotification(replyContext)
        }

        return AppLauncher.tryLaunchActivity(context, chipAction.pendingIntent, null, feedbackView)
    }

    fun hasLargeIcon(): Boolean {
        return SdkLevels.hasApi23 && statusBarNotification.notification.getLargeIcon() != null
    }

    fun getLargeIconDrawable(): Drawable? {
        return if (SdkLevels.hasApi23) {
            statusBarNotification.notification.getLargeIcon()?.loadDrawable(context)
        } else {
            null
        }
    }

    /**
     * Builds chip actions in order. First come up to three wearable-extender actions, read only
     * below API 24 when the extras carry wearable extensions; when there are none, up to three of
     * the notification's own actions are used instead. Actions that fromAction cannot convert are
     * dropped. Smart actions follow, at most two and only while fewer than four actions exist,
     * then every extra action. For example, 3 native actions leave min(1, 2) = 1 smart slot, and 1
     * native action leaves 2.
     */
    private fun collectActions(): MutableList<ChipAction> {
        val actions = mutableListOf<ChipAction>()

        val wearableExtender = if (!SdkLevels.hasApi24 && statusBarNotification.notification.extras.containsKey(
                "android.wearable.EXTENSIONS"
            )
        ) {
            Notification.WearableExtender(statusBarNotification.notification)
        } else {
            null
        }

        wearableExtender?.let {
            val wearableActions = it.actions
            if (wearableActions != null && wearableActions.isNotEmpty()) {
                val maxActions = 3
                val count = Math.min(wearableActions.size, maxActions)

                for (i in 0 until count) {
                    ChipAction.fromAction(wearableActions[i])?.let {
                        actions.add(it)
                    }
                }
            }
        }

        if (actions.isEmpty()) {
            notification.actions?.takeIf { it.isNotEmpty() }?.let { actionsList ->
                val iconActions = 3
                val count = Math.min(actionsList.size, iconActions)

                for (i in 0 until count) {
                    ChipAction.fromAction(actionsList[i])?.let {
                        actions.add(it)
                    }
                }

            }
        }

        val remainingSlots = Math.min(4 - actions.size, 2)

        if (remainingSlots > 0 && smartActions.isNotEmpty() && SdkLevels.hasApi29) {
            val smartActionsCount = Math.min(smartActions.size, remainingSlots)
            for (i in 0 until smartActionsCount) {
                actions.add(ChipAction.fromSmartAction(smartActions[i], context))
            }
        }

        if (extraActions.isNotEmpty()) {
            actions.addAll(extraActions)
        }

        return actions
    }

    /**
     * Picks the first action whose native action has a free-form remote input and an action
     * intent. The replies are the ranking's smart replies when present, else the input's fixed
     * choices, cut to the first three.
     */
    private fun findNotificationReply(
        actions: List<ChipAction>
    ): NotificationReply? {
        actions.takeIf { it.isNotEmpty() }?.forEach { action ->
            val nativeAction = action.action ?: return@forEach
            val inputs = nativeAction.remoteInputs

            inputs?.firstOrNull { it.allowFreeFormInput }?.let { choice ->
                nativeAction.actionIntent?.let { pendingIntent ->
                    val replies = if (smartReplies.isNotEmpty()) {
                        smartReplies
                    } else {
                        choice.choices?.toList() ?: listOf()
                    }

                    return NotificationReply(
                        this,
                        action,
                        nativeAction,
                        pendingIntent,
                        choice,
                        if (replies.size > 3) replies.subList(0, 3) else replies
                    )
                }
            }
        }

        return null
    }

    private fun buildViewState(): ViewState {
        val actions = collectActions()
        val replyAction = findNotificationReply(actions)

        // The reply action goes first
        if (replyAction != null) {
            val action = replyAction.action
            if (actions.isNotEmpty() && actions.first() !== action) {
                actions.remove(action)
                actions.add(0, action)
            }
        }

        var titleString: CharSequence? = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
        val messagingHeader =
            if (SdkLevels.hasApi24 && template == Notification.MessagingStyle::class.java.name) {
                buildMessagingHeader()
            } else {
                null
            }

        // A non-empty messaging sender wins. Otherwise EXTRA_TITLE_BIG is used, replaced by the
        // header title when it is empty and dropped when it equals the app name.
        titleString = when {
            messagingHeader != null && messagingHeader.sender != null && messagingHeader.sender.isNotEmpty() -> messagingHeader.sender
            titleString.isNullOrEmpty() -> getHeader().title
            getHeader().app == titleString -> null
            else -> titleString
        }

        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
        // Sub text is joined to the title with concatenation_dot when both are non-empty;
        // otherwise whichever one is non-empty is used.
        val title = when {
            subText.isNullOrEmpty() -> titleString
            titleString.isNullOrEmpty() -> subText
            else -> {
                context.getString(R.string.concatenation_dot, titleString, subText)
            }
        }

        // A messaging body is used when one was built; otherwise buildContent produces the
        // template-driven text.
        val body = messagingHeader?.text ?: buildContent()

        val smallIcon = if (SdkLevels.hasApi23) {
            notification.smallIcon?.loadDrawable(context)
        } else {
            null
        }

        // A messaging avatar takes precedence over the notification's large icon.
        val largeIcon = messagingHeader?.icon
            ?: if (SdkLevels.hasApi23) notification.getLargeIcon()?.loadDrawable(context) else null

        val bigPicture = if (template == Notification.BigPictureStyle::class.java.name) {
            loadBigPicture()
        } else {
            null
        }

        return ViewState(
            title,
            body,
            smallIcon,
            largeIcon,
            bigPicture,
            actions,
            replyAction,
            ColorStateList.valueOf(ColorExtractor.tintForBackground(color))
        )
    }

    /**
     * Content fields are fixed at build time, while the color fields are filled by applyColors.
     * smallIcon is a var because applyColors replaces it with the result of tintDrawableIfNotNull.
     */
    class ViewState(
        val title: CharSequence?,
        val text: CharSequence,
        var smallIcon: Drawable?,
        val largeIcon: Drawable?,
        val bigPicture: Drawable?,
        val actions: List<ChipAction>,
        val replyAction: NotificationReply?,
        val backgroundColor: ColorStateList
    ) {
        var chipBackgroundColor: ColorStateList? = null

        // Theme the current colors were computed for
        var darkTheme: Boolean? = null

        /**
         * Stays 0 until applyColors runs.
         */
        var tintColor: Int = 0

        /**
         * Set once by toGroupedEntry; flag returns this same instance.
         */
        val consumed: AtomicBoolean by lazy { AtomicBoolean(false) }

        val flag: AtomicBoolean
            get() = consumed
    }

    /**
     * Strips TextAppearanceSpans carried in from the notification text, while the size and bold
     * spans added here remain.
     */
    private fun buildContent(): CharSequence {
        val builder = SpannableStringBuilder()
        appendBody(builder)
        removeTextSpans(builder)
        return builder
    }

    /**
     * Summary text is added only below API 24, separated from any existing text by a newline and a
     * half-size newline.
     */
    private fun appendSummary(builder: SpannableStringBuilder) {
        if (SdkLevels.hasApi24) return
        val summary = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)
        if (!summary.isNullOrEmpty()) {
            if (builder.isNotEmpty()) {
                builder.append("\n").append("\n", smallSpan(), 0)
            }
            builder.append(summary)
        }
    }

    private fun removeTextSpans(builder: SpannableStringBuilder) {
        builder.getSpans(
            0, builder.length,
            TextAppearanceSpan::class.java
        ).forEach {
            builder.removeSpan(it)
        }
    }

    private fun smallSpan(): MetricAffectingSpan =
        RelativeSizeSpan(0.5f)

    private fun boldSpan(): MetricAffectingSpan =
        StyleSpan(android.graphics.Typeface.BOLD)

    /**
     * Returns the header title and short text, and the title is dropped when it equals the app
     * name. For MessagingStyle the text is the optional conversation title line, then "sender: "
     * and the last message; the title is kept only without a conversation title and when it
     * differs from the last sender. Inbox text is the main text, plus the first line for
     * conversation layouts. Other templates show the main text only for conversation layouts.
     */
    private fun buildTitlePair(
        appName: CharSequence?
    ): Pair<CharSequence?, CharSequence> {
        var title = extras.getCharSequence(Notification.EXTRA_TITLE)
        if (title == null || title == appName) {
            title = null
        }

        val builder = StringBuilder()

        when {
            SdkLevels.hasApi24 && template == Notification.MessagingStyle::class.java.name -> {
                notification.extras.getParcelableArray(
                    Notification.EXTRA_MESSAGES
                )?.let {
                    MessageStyle.fromBundles(it)
                }?.takeIf { it.isNotEmpty() }?.let { style ->
                    val lastMessage = style.last()
                    val sender = lastMessage.sender?.name
                    val conversationTitle = extras.getCharSequence(
                        Notification.EXTRA_CONVERSATION_TITLE
                    )
                    val hasConversationTitle = !conversationTitle.isNullOrEmpty()

                    title = if (!hasConversationTitle && sender != title) title else null
                    if (hasConversationTitle) {
                        builder.append(conversationTitle).append('\n')
                    }
                    if (!sender.isNullOrEmpty()) {
                        builder.append(sender).append(": ")
                    }
                    builder.append(lastMessage.text)
                }
            }
            template == Notification.InboxStyle::class.java.name -> {
                appendText(builder)
                if (isConversationLayout()) {
                    extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.let {
                        it.firstOrNull()?.let { text -> builder.append(text) }
                    }
                }
            }
            else -> {
                if (isConversationLayout()) {
                    appendText(builder)
                }
            }
        }

        return Pair(title, builder.toString())
    }

    /**
     * Wraps the picture bitmap in a rounded drawable with corner_radius_large; returns null when
     * no bitmap is stored.
     */
    private fun loadBigPicture(): Drawable? {
        if (extras.containsKey(Notification.EXTRA_PICTURE)) {
            extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)?.let { bitmap ->
                return RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply {
                    cornerRadius = context.resources.getDimension(R.dimen.corner_radius_large)
                }
            }
        }
        return null
    }

    /**
     * Returns the sender or title, the body and an avatar for MessagingStyle, or null when the
     * extras hold no messages. With a single sender run in a non-group chat, the title falls back
     * to that sender or the user's own person, and the body lists the run's messages one per line.
     * Otherwise runs are rendered with bold sender names and a newline plus a half-size newline
     * between them.
     */
    private fun buildMessagingHeader(): MessageItem? {
        val parcelables = notification.extras.getParcelableArray(
            Notification.EXTRA_MESSAGES
        )
        parcelables ?: return null
        var title = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
        var icon: Drawable? = null
        val messageBuilder = StringBuilder()
        // Before API 28 a conversation title is taken to mean a group chat.
        val isGroupMessaging = if (SdkLevels.hasApi28) {
            extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
        } else {
            title != null
        }

        // Resolved only when a run has no sender: from API 28 it reads the messaging person, and
        // earlier it builds one from the self display name.
        val userPerson = lazy(LazyThreadSafetyMode.NONE) {
            if (SdkLevels.hasApi28) {
                extras.getParcelable<android.app.Person>(Notification.EXTRA_MESSAGING_PERSON)
                    ?.let { androidx.core.app.Person.fromAndroidPerson(it) }
            } else {
                extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)
                    ?.let { androidx.core.app.Person.Builder().setName(it).build() }
            }
        }

        val styles = groupMessages(MessageStyle.fromBundles(parcelables))

        if (styles.size == 1 && !isGroupMessaging) {
            val message = styles.single()
            icon = if (SdkLevels.hasApi28) {
                message.createAvatarDrawable(context, color)
            } else {
                null
            }
            val textBuilder = StringBuilder()
            if (title.isNullOrEmpty()) {
                title = (message.sender ?: userPerson.value)?.name
            }

            val lastIndex = message.messages.lastIndex
            message.messages.forEachIndexed { i, messageRecord ->
                textBuilder.append(messageRecord.text)
                if (i != lastIndex) {
                    textBuilder.append('\n')
                }
            }
            messageBuilder.append(textBuilder)
        } else {
            val spanBuilder = SpannableStringBuilder()

            val lastIndex = styles.lastIndex
            // Only the last ten conversation groups are shown
            for (i in Math.max(styles.size - 10, 0) until styles.size) {
                val message = styles[i]
                val hasAppended =
                    appendMessages(spanBuilder, (message.sender ?: userPerson.value), message)

                if (hasAppended && i != lastIndex) {
                    appendNewline(spanBuilder)
                }
            }

            if (isGroupMessaging) {
                messageBuilder.append(spanBuilder)
            } else {
                // In a one-to-one chat with several runs, the avatar comes from the first run that
                // has a sender.
                if (SdkLevels.hasApi28) {
                    styles.firstOrNull { it.sender != null }?.let {
                        icon = it.createAvatarDrawable(context, color)
                    }
                }
                messageBuilder.append(spanBuilder)
            }
        }
        return MessageItem(title, messageBuilder, icon)
    }

    /**
     * Writes the sender name in bold once, before the first non-empty message, and returns whether
     * any text was written, so the caller adds a separator only after runs that produced output.
     */
    private fun appendMessages(
        builder: SpannableStringBuilder,
        sender: androidx.core.app.Person?,
        message: ConversationInfo
    ): Boolean {
        var hasContent = false
        val last = message.messages.lastIndex
        val senderName = sender?.name

        message.messages.forEachIndexed { i, messageEvent ->
            val text = messageEvent.text
            if (!text.isNullOrEmpty()) {
                if (!hasContent) {
                    if (!senderName.isNullOrEmpty()) {
                        builder.append(senderName, boldSpan(), 0).append('\n')
                    }
                    hasContent = true
                }

                builder.append(text)
                if (i != last) {
                    builder.append('\n')
                }
            }
        }

        return hasContent
    }

    private fun appendNewline(builder: SpannableStringBuilder) {
        builder.append('\n').append("\n", smallSpan(), 0)
    }

    // Groups consecutive messages of the same sender
    private fun groupMessages(
        messages: List<MessageStyle>
    ): List<ConversationInfo> {
        if (messages.size < 2) {
            return if (messages.isNotEmpty()) {
                val message = messages.first()
                listOf(ConversationInfo(message.getSenderName(), message))
            } else {
                listOf()
            }
        }

        val groups = mutableListOf<ConversationInfo>()
        var lastGroup: ConversationInfo? = null
        var lastSender: CharSequence? = null

        // Senders compare with TextUtils.equals, so two null names join one run; for example,
        // senders A, A, B, A give three runs.
        messages.forEach { m ->
            val sender = m.getSenderName()
            if (lastGroup == null || !TextUtils.equals(sender, lastSender)) {
                lastGroup = ConversationInfo(sender, m)
                groups.add(lastGroup!!)
                lastSender = sender
            } else {
                lastGroup!!.addMessage(m)
            }
        }

        return groups
    }

    /**
     * Records the theme the colors were computed for, which lets applyColorsIfChanged skip later
     * recomputation. Night mode uses a fixed dark chip background, and day mode uses the
     * backgroundColor tint derived from the notification color.
     */
    private fun applyColors(context: Context, state: ViewState) {
        val night = ColorAndWPManager.getUseBlackAsDarkTheme(context)

        state.darkTheme = night
        state.tintColor = colorFor(night)
        state.chipBackgroundColor = if (night) {
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    this.context,
                    R.color.background_secondary_dark
                )
            )
        } else {
            state.backgroundColor
        }

        state.smallIcon = ViewStyler.tintDrawableIfNotNull(state.smallIcon, state.tintColor)
    }

    /**
     * False when the header has no timestamp.
     */
    fun isTimeWithin(millis: Long): Boolean {
        return getHeader().timestamp?.isWithin(millis) == true
    }

    fun isDismissed(): Boolean {
        return dismissed
    }

    /**
     * Compares counts only, as matchesRanking does.
     */
    fun hasSameCounts(entry: NotificationEntry): Boolean {
        return smartActions.size == entry.smartActions.size &&
                smartReplies.size == entry.smartReplies.size
    }

    fun markDismissed() {
        dismissed = true
    }

    private fun isTextEnabled(): Boolean {
        return true
    }

    private class Header(
        val app: CharSequence?,
        val title: CharSequence?,
        val text: CharSequence,
        val timestamp: RelativeTimestamp?
    )

    private fun getHeader(): Header {
        return lazyHeader.value
    }

    /**
     * The text, stroke width, group and colors are accepted but not stored; a click sends only the
     * reply and current chip text.
     */
    private class ChipClickListener(
        private val chip: Chip,
        text: CharSequence,
        strokeWidth: Float,
        chipGroup: ChipGroup,
        colors: ColorStateList,
        private val launcher: LauncherCore,
        private val reply: NotificationReply
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            launcher.actionsManager.insertSmartReply(reply, chip.text)
        }
    }

    /**
     * Passed to ensureChildCount as the producer of new Chip views, each set to the launcher's
     * typeface.
     */
    private class ChipViewFactory(
        private val context: Context,
        private val launcher: LauncherCore
    ) : Function0<View> {
        override fun invoke(): View {
            val chip = Chip(context)
            chip.typeface = launcher.fontManager.typeface
            return chip
        }
    }

    companion object {
        private val SHORT_CATEGORIES: Set<String> = setOf(
            NotificationCompat.CATEGORY_SOCIAL,
            NotificationCompat.CATEGORY_RECOMMENDATION,
            NotificationCompat.CATEGORY_PROMO
        )

        private val PERSON_CATEGORIES: Set<String> = setOf(
            NotificationCompat.CATEGORY_EMAIL,
            NotificationCompat.CATEGORY_CALL,
            NotificationCompat.CATEGORY_SOCIAL,
            NotificationCompat.CATEGORY_EVENT,
            NotificationCompat.CATEGORY_REMINDER
        )

        /**
         * Templates that computeLayoutType treats as standard; any other non-null template gets
         * DEFAULT_LAYOUT.
         */
        private val BIG_STYLES: Set<String> = setOf(
            Notification.Style::class.java.name,
            Notification.MessagingStyle::class.java.name,
            Notification.BigTextStyle::class.java.name,
            Notification.InboxStyle::class.java.name,
            Notification.BigPictureStyle::class.java.name
        )

        private val LOW_CATEGORIES: Set<String> = setOf(
            NotificationCompat.CATEGORY_PROMO,
            NotificationCompat.CATEGORY_SYSTEM,
            NotificationCompat.CATEGORY_PROGRESS,
            NotificationCompat.CATEGORY_ERROR,
            NotificationCompat.CATEGORY_SERVICE
        )

        /**
         * Compared numerically by isBigLayout, isStyled and isHigherPriorityThan, so their order
         * matters.
         */
        private const val DEFAULT_LAYOUT = 0
        private const val MINIMAL_LAYOUT = 1
        private const val LARGE_LAYOUT = 2
        private const val CONVERSATION_LAYOUT = 3

        // Maps a pre-Oreo notification priority to an importance level
        fun mapImportance(priority: Int): Int {
            when (priority) {
                Notification.PRIORITY_LOW -> {
                    return NotificationManagerCompat.IMPORTANCE_LOW
                }
                Notification.PRIORITY_DEFAULT -> {
                    return NotificationManagerCompat.IMPORTANCE_DEFAULT
                }
                Notification.PRIORITY_HIGH, Notification.PRIORITY_MAX -> {
                    return NotificationManagerCompat.IMPORTANCE_HIGH
                }
            }
            // PRIORITY_MIN and any unlisted value map to IMPORTANCE_MIN.
            return NotificationManagerCompat.IMPORTANCE_MIN
        }
    }
}
