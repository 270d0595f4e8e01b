package dralalio.launcher.dialog

import app.TutorialDrawable

/**
 * Posted to the view so start runs after the image view has been attached and laid out.
 */
internal class DrawableStarter(private val drawable: TutorialDrawable) : Runnable {
    override fun run() {
        drawable.start()
    }
}
