/*
 * Runs the first-start onboarding dialog. After the first layout it plays the logo, fades in the
 * wordmark and slides the terms panel up, then waits for the user to accept or decline. Accepting
 * calls markInitialized. If the model's loaded value is already true, it goes straight to
 * acceptTerms; otherwise a progress bar replaces the terms, and the loaded observer finishes the
 * step later. progressOffset and progressScale are shared by showProgressPage and updateProgress,
 * so the bar starts from zero when it appears. On detach, extra colored background layers are
 * stacked and every layer slides down off screen in a staggered order.
 */
package dralalio.launcher.ui

import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import app.launcher.AddFavoritesAction
import androidx.core.content.ContextCompat
import app.launcher.MenuItemsDialog
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.LayoutInflatingDialog
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.SdkLevels
import dralalio.launcher.util.AppDispatchers
import dralalio.launcher.util.ViewStyler
import dralalio.launcher.util.WebLinkOpener
import dralalio.launcher.util.awaitAnimation
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class FirstStartSubActivity(host: DialogHost, model: MenuItemsDialog) :
    LayoutInflatingDialog<MenuItemsDialog>(host, model), ViewTreeObserver.OnGlobalLayoutListener {

    override val layoutResId = R.layout.activity_first_start

    /**
     * Property initializers run in declaration order, so the root layout is inflated here before
     * the lookups below read views from it.
     */
    private val rootLayout = inflateLayout()
    private val logoView = rootLayout.findViewById<LottieAnimationView>(R.id.logo)
    private val progressBar = rootLayout.findViewById<ProgressBar>(R.id.progress_bar)
    private val termsContainer = rootLayout.findViewById<View>(R.id.terms_container)
    /**
     * Inflated against the container without attaching; init adds it at index 0 so it is drawn
     * behind the container's other children.
     */
    private val backgroundView = inflater.inflate(R.layout.first_start_background, container, false)
    private val positiveButton = rootLayout.findViewById<TextView>(R.id.button_positive)

    /**
     * With these defaults updateProgress uses the model value as it is; showProgressPage replaces
     * them.
     */
    private var progressScale = 1f
    private var progressOffset = 0f

    init {
        ViewStyler.tintView(ContextCompat.getColor(context, R.color.niagara_dark_blue), backgroundView)
        // Waiting for the first layout pass lets animateTerms read the measured height of the
        // terms container.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(this)
        container.addView(backgroundView, 0)

        // Progress updates are drawn only after showProgressPage has made the bar visible and set its
        // offset and scale.
        model.progress.observe(host, Observer {
            if (progressBar.visibility == View.VISIBLE) {
                updateProgress(it)
            }
        })
        // If loading ends while the progress page shows, this moves on to acceptTerms; the
        // initialized test keeps a load that ends before the user's choice from skipping the
        // terms.
        model.loaded.observe(host, Observer {
            if (it && model.initialized) {
                acceptTerms()
            }
        })
    }

    override fun render() {
    }

    /**
     * When the activity is already destroyed, only the base detach runs and the exit animation is
     * skipped.
     */
    override fun detach() {
        super.detach()
        if (host.activity.isDestroyed)
            return

        val inflater = host.activity.layoutInflater
        val lightView = inflater.inflate(R.layout.first_start_background, container, false)
        val midView = inflater.inflate(R.layout.first_start_background, container, false)

        ViewStyler.tintView(ContextCompat.getColor(context, R.color.niagara_light_blue), lightView)
        ViewStyler.tintView(ContextCompat.getColor(context, R.color.niagara_mid_blue), midView)

        // Both go in at index 0, mid first and then light, so from the bottom the order is light,
        // mid, then the dark background.
        container.addView(midView, 0)
        container.addView(lightView, 0)

        // All four slide down by the container height: the content and dark layer first, the mid
        // layer 100 ms later and the light layer 200 ms later, so each paler color shows briefly
        // before it leaves.
        val animation = createSlideAnimation(0, true)
        val backgroundAnimation = createSlideAnimation(0, true)
        val midAnimation = createSlideAnimation(100, true)
        val lightAnimation = createSlideAnimation(200, true)

        rootLayout.startAnimation(animation)
        backgroundView.startAnimation(backgroundAnimation)
        midView.startAnimation(midAnimation)
        lightView.startAnimation(lightAnimation)

        // Each view is removed from the container when its own slide ends, so no off-screen layer
        // stays attached.
        animation.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(anim: Animation) {
                container.removeView(rootLayout)
            }
        })
        backgroundAnimation.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(anim: Animation) {
                container.removeView(backgroundView)
            }
        })
        midAnimation.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(anim: Animation) {
                container.removeView(midView)
            }
        })
        lightAnimation.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(anim: Animation) {
                container.removeView(lightView)
            }
        })
    }

    override fun onGlobalLayout() {
        // Removed at once, because later layout passes would otherwise restart the intro and set
        // the click listeners again.
        rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val wordmark = rootLayout.findViewById<ImageView>(R.id.wordmark)

        // Intro order: 1000 ms pause, logo played at 0.8 speed and awaited, 200 ms pause, a 2600
        // ms wordmark fade, and only then the terms slide in.
        launch {
            delay(1000)
            logoView.speed = 0.8f
            logoView.playAnimation()
            logoView.awaitAnimation()
            delay(200)
            AppDispatchers.fadeIn(wordmark, 2600).withEndAction {
                animateTerms(true)
            }
        }

        val negativeButton = rootLayout.findViewById<TextView>(R.id.button_negative)
        val text = rootLayout.findViewById<TextView>(R.id.text)

        // The clicked flag makes the positive button act only once; a second tap returns early, so
        // markInitialized and acceptTerms or showProgressPage are never repeated.
        var clicked = false

        setupTermsText(text)

        positiveButton.setOnClickListener {
            if (clicked)
                return@setOnClickListener
            clicked = true
            model.markInitialized()

            // A null or false value both lead to the progress page; the loaded observer calls
            // acceptTerms once it turns true.
            if (model.loaded.value == true) {
                acceptTerms()
            } else {
                showProgressPage()
            }
        }
        negativeButton.setOnClickListener {
            // A declined setup ends like a finished one, without its terms marked accepted: the
            // screens switch again from the home screen, and the onboarding slides away.
            model.completeSetup()
            core.dialogManager.dismiss(false)
        }
    }

    private fun acceptTerms() {
        // check throws IllegalStateException when model.initialized is false.
        check(model.initialized)
        core.screenController.setScreen(AddFavoritesAction(core, model), true)
        // Handler() binds to the calling thread's looper, so reloadModel runs on a later turn of
        // that loop, after setScreen has returned.
        Handler().post {
            reloadModel()
        }
    }

    private fun showProgressPage() {
        animateTerms(false)

        // Rebases the bar on the progress reached when it appears, so the remaining part spans the
        // full bar. With progress 0.6, offset becomes 0.6 and scale 2.5, and a later 0.8 maps to
        // (0.8 − 0.6) × 2.5 = 0.5 before interpolation. At exactly 1 the scale is left unchanged
        // to avoid dividing by zero; a null value changes neither field.
        model.progress.value?.let { progress ->
            progressOffset = progress
            if (progress != 1f) {
                progressScale = 1f / (1f - progress)
            }
        }
        progressBar.visibility = View.VISIBLE
        updateProgress(model.progress.value)
    }

    /**
     * Each link span covers the first occurrence of its label, found with indexOf, so both labels
     * must appear in the formatted terms text for setSpan to get valid ranges.
     */
    private fun setupTermsText(view: TextView) {
        val context = core.context
        val privacySpan = object : ClickableSpan() {
            override fun onClick(w: View) {
                WebLinkOpener.openUrl(context, "https://homescreen.example/privacy")
            }

            // Both spans replace the default link look with mid blue and fake bold.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
                ds.isFakeBoldText = true
            }
        }
        val termsSpan = object : ClickableSpan() {
            override fun onClick(w: View) {
                WebLinkOpener.openUrl(context, "https://homescreen.example/tos")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
                ds.isFakeBoldText = true
            }
        }

        val privacyPolicy = context.getString(R.string.terms_privacy_policy)
        val termsOfService = context.getString(R.string.terms_terms_of_service)
        val fullText = context.getString(R.string.terms_text,
                context.getString(R.string.terms_positive), privacyPolicy, termsOfService)
        val termsStart = fullText.indexOf(termsOfService)
        val privacyStart = fullText.indexOf(privacyPolicy)

        SpannableStringBuilder(fullText)
                .apply {
                    setSpan(privacySpan, privacyStart, privacyStart + privacyPolicy.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(termsSpan, termsStart, termsStart + termsOfService.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                .also {
                    // LinkMovementMethod is what routes taps on the text to the spans' onClick.
                    view.movementMethod = LinkMovementMethod.getInstance()
                    view.setText(it, TextView.BufferType.SPANNABLE)
                }
    }

    private fun updateProgress(value: Float?) {
        if (value == null)
            return

        // The rebased value passes through the interpolator from AppDispatchers.decelerate() and
        // is then multiplied by 100 and rounded for setProgress.
        val progress = (100 * AppDispatchers.decelerate().getInterpolation(
                (value - progressOffset) * progressScale)).roundToInt()

        // The animated setProgress(int, boolean) overload exists only from API 24; older devices
        // jump straight to the value.
        if (SdkLevels.hasApi24) {
            progressBar.setProgress(progress, true)
        } else {
            progressBar.setProgress(progress)
        }
    }

    private fun animateTerms(show: Boolean) {
        // The travel is the panel's height plus the bottom inset, so a hidden panel sits fully
        // below the screen edge.
        val distance = termsContainer.height + core.layoutCalculator.getBottomInset()
        TranslateAnimation(
                0f, 0f, if (show) distance.toFloat() else 0f, if (show) 0f else distance.toFloat())
                .apply {
                    this.duration = 1100
                    interpolator = AppDispatchers.accelerate()

                    setAnimationListener(object : AnimationListenerAdapter() {
                        // The panel becomes visible as it starts sliding in and is hidden only
                        // after sliding out.
                        override fun onAnimationStart(animation: Animation) {
                            if (show)
                                termsContainer.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            if (!show)
                                termsContainer.visibility = View.INVISIBLE
                        }
                    })
                }.also {
                    termsContainer.startAnimation(it)
                }
    }

    /**
     * With show true the view moves from its place down by the container height, using the
     * decelerate interpolator. With false it comes down from one height above into place, using
     * the accelerate interpolator. offset delays the start in milliseconds.
     */
    private fun createSlideAnimation(offset: Int, show: Boolean): Animation {
        val height = container.height
        val from = if (show) 0f else -height.toFloat()
        val to = if (show) height.toFloat() else 0f

        return TranslateAnimation(0f, 0f, from, to).apply {
            interpolator = if (show) AppDispatchers.decelerate() else AppDispatchers.accelerate()
            this.duration = 1500
            startOffset = offset.toLong()
        }
    }

    companion object {
    }
}
