package app.launcher

/**
 * The screen that shows the prompts: it makes its own prompt cards and is told when a prompt
 * comes or goes.
 */
interface TutorialProvider : PurchaseCallbacks {
    /**
     * Called when a prompt appears; the provider makes its card.
     */
    fun addTutorial(tutorial: ChoiceSettings)

    /**
     * Called when that prompt goes away.
     */
    fun removeTutorial(tutorial: ChoiceSettings)
}
