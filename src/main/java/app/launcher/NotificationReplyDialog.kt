/*
 * Shows a reply panel over the home screen for one item. The panel holds the item's notification
 * list with swipe-to-dismiss, its detail entries, and a reply field that appears while the model
 * publishes a NotificationReply. All views belong to the activity's background controller, so init
 * hooks listeners and observers onto them and detach unhooks each of them before fading the root
 * out and clearing the adapters. The first layout of replyContainer places the bottom panel and
 * plays a reveal; later layouts move the panel to the new position. A draft typed into the reply
 * field is saved in the actions manager when the reply closes and restored when it reopens.
 */
package app.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.notification.NotificationReply
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.FavoritesLayoutCalculator
import dralalio.launcher.util.RevealAnimations
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.ViewStyler
import dralalio.launcher.util.getDimensionValue
import dralalio.launcher.util.resolveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The views are shared with the activity rather than created here, so any listener set in init
 * outlives the dialog unless detach removes it.
 */
class NotificationReplyDialog(
  host: DialogHost,
  model: ActionsDialog
) : BaseDialogPresenter<ActionsDialog>(host, model), ElasticDragDismissFrameLayout.DragDismissListener, View.OnLayoutChangeListener, TextWatcher,
  DetailCallbacks {
  private val activity = host as HomeActivity
  private val rootView: View = activity.backgroundController.rootView
  private val replyContainer = activity.backgroundController.replyContainer
  private val bottomPanel = activity.backgroundController.bottomPanel
  private val dragLayout = rootView.findViewById<ElasticDragDismissFrameLayout>(R.id.elastic_drag_layout)
  private val headerText = rootView.findViewById<TextView>(R.id.header_text_view)
  private val recyclerView = activity.backgroundController.recyclerView
  private val detailRecyclerView = rootView.findViewById<RecyclerView>(R.id.detail_recycler_view)
  private val divider = activity.backgroundController.divider
  private val editView = rootView.findViewById<View>(R.id.edit_view)
  private val clearAllView = rootView.findViewById<View>(R.id.clear_all_view)
  private val replyBox = rootView.findViewById<View>(R.id.reply_box)
  private val replyGroup = rootView.findViewById<View>(R.id.reply_group)
  private val sendButton = rootView.findViewById<AppCompatImageView>(R.id.reply_button_send)
  private val replyEditText = activity.backgroundController.replyEditText
  private val dismissView = rootView.findViewById<DismissView>(R.id.dismiss_view)
  /**
   * This is the same object as core.actionsManager, which onSendReply uses directly to clear the
   * draft.
   */
  private val draftStore = core.actionsManager
  private val swipeHelper: ItemTouchHelper
  /**
   * Stays false until the first onLayoutChange, which then plays the reveal; every later layout
   * slides or jumps the panel instead.
   */
  private var layoutDone = false
  /**
   * Set when the reveal starts and cleared when it ends, so layout changes during the reveal jump
   * the panel instead of animating it.
   */
  private var skipAnimation = false
  /**
   * Both observers are kept in fields so detach can remove the same instances that init
   * registered.
   */
  private val messageObserver = Observer<NotificationReply?> { reply -> showReplyFor(reply) }
  private val clearAllObserver = Observer<Boolean> { visible -> setClearAllVisible(visible) }

  init {
    // Sizes the bottom panel to the toolbar height before the first layout pass.
    onLayoutChanged(core.layoutCalculator)
    dragLayout.addListener(this)
    // observeForever has no lifecycle owner, so this observer is only stopped by removeObserver in
    // detach; if a reply is already set, it is delivered at once.
    model.replyLiveData.observeForever(messageObserver)
    val currentItem = model.currentItem
    val itemType = currentItem.getRecordType()
    // The edit view is only offered for modes 0 and 2
    if (itemType == 0 || itemType == 2) {
      editView.visibility = View.VISIBLE
      editView.setOnClickListener {
        // Non-pro users get the upgrade action queued and nothing else happens.
        if (!core.purchaseModel.getState().isPro) {
          core.eventBus.queueAction(HomeAction.LAUNCH_PRO_UPGRADE)
          return@setOnClickListener
        }
        launch {
          // The lookup runs on the IO dispatcher; a null from either getFeed or getCachedItems
          // leads to the error report.
          val cachedItem = withContext(Dispatchers.IO) { core.feed.getFeed(currentItem)?.getCachedItems() }
          if (cachedItem != null) {
            val feed = Feed(core, currentItem, cachedItem)
            core.screenController.showFeed(feed, false)
          } else {
            ErrorReporter.report(core.context)
          }
          // The panel closes whether or not the feed could be shown.
          reloadModel()
        }
      }
    } else {
      editView.visibility = View.GONE
    }
    rootView.visibility = View.VISIBLE
    headerText.text = currentItem.getLabel()
    recyclerView.requestLayout()
    // INVISIBLE rather than GONE keeps the container measured and laid out, so onLayoutChange
    // still fires and can start the reveal.
    replyContainer.visibility = View.INVISIBLE
    replyContainer.addOnLayoutChangeListener(this)
    recyclerView.adapter = model.adapter
    // The app's detail entries (app info, uninstall, hide, rename...) under its shortcuts; a tapped
    // entry closes the panel through dismiss.
    detailRecyclerView.adapter = DetailAdapter(core, this, ItemSource(currentItem, core.screenController.getCurrentPanel() ?: ItemKey.NONE, model.point), false)
    val itemTouchCallback = SwipeDismissCallback(0, 0, model.adapter)
    // Kept in a field so detach can attach the helper to null and release the recycler.
    swipeHelper = ItemTouchHelper(itemTouchCallback)
    swipeHelper.attachToRecyclerView(recyclerView)
    clearAllView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) { model.clearAll() }
    })
    // Returning true consumes only the send action; any other editor action falls through to
    // default handling.
    replyEditText.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEND) {
        onSendReply(replyEditText.text)
        true
      } else {
        false
      }
    }
    sendButton.setOnClickListener { onSendReply(replyEditText.text) }
    dismissView.setOnClickListener { reloadModel() }

    // View.setOnScrollChangeListener exists from API 23; the divider is selected whenever the list
    // is scrolled away from its top.
    if (SdkLevels.hasApi23) {
      recyclerView.setOnScrollChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int ->
        divider.isSelected = recyclerView.canScrollVertically(-1)
      }
    }
    model.clearAllLiveData.observeForever(clearAllObserver)
  }

  // Functions
  override fun render() {
    // The same page was posted again: the header and the reply field are brought up to date.
    headerText.text = model.currentItem.getLabel()
    // showReplyFor returns at once when the reply group already matches, so a repeat with the same
    // state costs nothing.
    showReplyFor(model.replyLiveData.value)
  }

  override fun detach() {
    // Closing an open reply here first hides the keyboard and saves the draft.
    if (model.replyLiveData.value != null) showReplyFor(null)
    val animator = AlphaAnimation(1f, 0f)
    animator.duration = 100

    rootView.startAnimation(animator)
    // Adapters and the view pool are cleared only after the 100 ms fade, so the list stays drawn
    // while it fades.
    animator.setAnimationListener(object : AnimationListenerAdapter() {
      override fun onAnimationEnd(animation: Animation) {
        rootView.visibility = View.INVISIBLE
        swipeHelper.attachToRecyclerView(null)
        recyclerView.adapter = null
        detailRecyclerView.adapter = null
        recyclerView.recycledViewPool.clear()
      }
    })
    animator.start()
    // Listeners are removed right away rather than after the fade, so no click, drag or data
    // change reaches this presenter while it fades.
    replyContainer.removeOnLayoutChangeListener(this)
    editView.setOnClickListener(null)
    clearAllView.setOnClickListener(null)
    sendButton.setOnClickListener(null)
    dragLayout.removeListener(this)
    replyEditText.setOnEditorActionListener(null)
    dismissView.setOnClickListener(null)
    model.clearAllLiveData.removeObserver(clearAllObserver)
    model.replyLiveData.removeObserver(messageObserver)
    if (SdkLevels.hasApi23) recyclerView.setOnScrollChangeListener(null)
    super.detach()
  }

  override fun onDragDismissed() {
    reloadModel()
    // Drag-to-dismiss is switched off once the panel is closing.
    dragLayout.setDragDismissEnabled(false)
  }

  // DetailCallbacks: a detail entry did its action, the panel closes.
  override fun dismiss() {
    reloadModel()
  }

  // Helpers
  fun setReplyText(text: CharSequence) {
    replyEditText.setText(text)
    // The cursor goes to the end of the new text; while the reply is open, the attached
    // TextWatcher also updates the send button.
    replyEditText.setSelection(text.length)
  }

  private fun setClearAllVisible(clearAllVisible: Boolean) {
    clearAllView.visibility = if (clearAllVisible) View.VISIBLE else View.GONE
  }

  private fun onSendReply(text: CharSequence?) {
    // Null or empty text does nothing, leaving the field and the saved draft untouched.
    if (text.isNullOrEmpty()) return
    val notificationReply = model.replyLiveData.value
    // With no open reply, nothing is sent, but the field and the pending draft are still cleared.
    notificationReply?.send(core, text!!)
    replyEditText.setText("")
    core.actionsManager.clearPendingReply()
  }

  private fun showReplyFor(notificationReply: NotificationReply?) {
    // Equality chains left to right, so this is (group visible) == (reply present); for example, a
    // visible group and a non-null reply give true == true and return, so only real transitions go
    // on.
    if (replyGroup.visibility == View.VISIBLE == (notificationReply != null)) return
    replyGroup.visibility = if (notificationReply != null) View.VISIBLE else View.GONE
    if (notificationReply == null) {
      host.inputMethodManager.hideSoftInputFromWindow(replyEditText.windowToken, 0)
      // The draft is saved before the field is emptied, and it is read back when the next reply
      // opens.
      draftStore.setPendingReply(model, replyEditText.text.toString())
      replyEditText.setText("")
      replyEditText.removeTextChangedListener(this)
    } else {
      val entry = notificationReply.notificationEntry
      val reply = notificationReply.notificationAction
      val isDark = ColorAndWPManager.getUseBlackAsDarkTheme(activity)
      val strokeWidth = getDimensionValue(core.context, R.dimen.notification_reply_edit_text_stroke_width).roundToInt()
      // The stroke colour comes from the notification entry, picked for the current dark or black
      // theme.
      ViewStyler.setStroke(replyBox, strokeWidth, entry.colorFor(isDark))
      var text = draftStore.pendingReply?.sequence ?: ""
      replyEditText.setText(text)
      replyEditText.hint = reply.title
      // Set by hand because the TextWatcher is only added at the end of this branch, after the
      // setText calls.
      updateSendButton(text.isNotEmpty())
      // When the model is not available, the field is filled but not focused and the keyboard
      // stays hidden.
      if (model.isAvailable()) {
        replyEditText.onFocusChangeListener = FocusLogger
        replyEditText.visibility = View.VISIBLE
        replyEditText.requestFocus()
        host.inputMethodManager.showSoftInput(replyEditText, InputMethodManager.SHOW_IMPLICIT)
        replyEditText.setSelection(replyEditText.text.length);
      }
      // Added last so the setText calls above don't reach onTextChanged; from here on, every edit
      // refreshes the send button.
      replyEditText.addTextChangedListener(this)
    }
  }

  private fun updateSendButton(hasReplyText: Boolean) {
    // takeIf yields null when there is no text, so the elvis falls back to the secondary colour.
    val colorAttr = R.attr.onBackgroundColor.takeIf { hasReplyText } ?: R.attr.onBackgroundSecondaryColor
    val color = resolveData(replyEditText.context, colorAttr)
    ViewStyler.tintImageView(sendButton, color)
    sendButton.isEnabled = hasReplyText
  }

  private object FocusLogger : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
      // The message is composed but not written anywhere
      val message = "hasFocus: $hasFocus"
    }
  }

  // Listeners
  override fun onDrag(dragFraction: Float, dragTo: Float, percentX: Float, percentY: Float) {}
  
  /**
   * Runs on every layout of replyContainer, for example when the keyboard shows or hides.
   */
  override fun onLayoutChange(
    view: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int
  ) {
    rootView.visibility = View.VISIBLE
    val position: IntArray = IntArray(2)
    val screenSize = model.screenSize()
    // Subtracting the root's on-screen corner from the screen size gives its distance to the
    // bottom-right; for example, a 1080x2280 screen and a root at (0, 80) give a reveal centre of
    // (1080, 2200) and 2200 px of height.
    rootView.getLocationOnScreen(position)
    
    val yPos = core.layoutCalculator.computeCenteredPosition(0, screenSize.y - position[1], replyContainer.height).toFloat()
    if (!layoutDone) {
      bottomPanel.y = yPos
      layoutDone = true

      val animator = RevealAnimations.animateReveal(
        rootView,
        screenSize.x - position[0],
        screenSize.y - position[1]
      )
      animator.duration = 300
      animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
          skipAnimation = false
          if (model.isAvailable()) replyEditText.requestFocus()
        }

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationStart(animation: Animator) {
          replyContainer.visibility = View.VISIBLE
          skipAnimation = true
        }
      })
      // Posting starts the reveal on a later main-thread pass instead of inside this layout
      // callback.
      Handler().post { animator.start() }
    } else {
      replyContainer.visibility = View.VISIBLE
      // The panel moves only when the new position differs from replyContainer's current y.
      if (yPos != replyContainer.y) {
        if (skipAnimation) {
          bottomPanel.y = yPos
        } else {
          bottomPanel.animate()
            .y(yPos)
            .setListener(object : AnimatorListenerAdapter() {
              override fun onAnimationEnd(animation: Animator) {
                if (model.isAvailable()) replyEditText.requestFocus()
              }
            })
        }
      }
    }
  }

  /**
   * The argument is ignored; the height is read from core.layoutCalculator.
   */
  override fun onLayoutChanged(layoutCalculator: FavoritesLayoutCalculator) {
    val height = core.layoutCalculator.toolbarHeight
    val layoutParams = bottomPanel.layoutParams as FrameLayout.LayoutParams
    layoutParams.height = height
    bottomPanel.layoutParams = layoutParams
    recyclerView.requestLayout()
  }

  override fun afterTextChanged(s: Editable?) {}

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  /**
   * Each edit enables the send button exactly when the text is non-empty, and tints it to match.
   */
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    updateSendButton(hasReplyText = !s.isNullOrEmpty())
  }
}
