package app.launcher

/**
 * Implementations map a button context to a button and filter prompt kinds.
 */
interface PurchaseCallbacks {
    /**
     * Returns the [AnswerButton] for the given [context].
     */
    fun resolve(context: AnswerButton.AnswerButtonContext): AnswerButton

    /**
     * Returns whether [upgradeOption] is accepted here.
     */
    fun accepts(upgradeOption: PromptKind): Boolean
}
