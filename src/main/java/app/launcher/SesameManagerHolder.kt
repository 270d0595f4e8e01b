package app.launcher

/**
 * Keeps the prompts (tips, permission requests, offers) that are up on the home screen and tells
 * the home screen when one comes or goes. A prompt of one kind is up at most once.
 */
class SesameManagerHolder(private val eventBus: HomeActionDispatcher) {
    private val shown = ArrayList<ChoiceSettings>()
    private var callback: TutorialProvider? = null

    val tutorials: List<ChoiceSettings>
        get() = ArrayList(shown)

    /** The screen that shows the prompts; null when there is none. */
    fun setCallback(callback: TutorialProvider?) {
        this.callback = callback
    }

    /** Puts up the prompt of the given kind, made by the provider, when the provider accepts it. */
    fun request(kind: PromptKind, provider: PurchaseCallbacks) {
        // If this kind is already up, or the provider declines, nothing changes and the callback
        // hears nothing.
        if (shown.any { it.promptKind == kind } || !provider.accepts(kind)) return
        val settings = ChoiceSettings(kind, provider)
        shown.add(settings)
        callback?.addTutorial(settings)
    }

    fun show(kind: PromptKind, provider: PurchaseCallbacks) = request(kind, provider)

    fun showPrompt(kind: PromptKind, provider: PurchaseCallbacks) = request(kind, provider)

    /** Puts the prompt up while the provider accepts it, and takes it down once it no longer does. */
    fun refresh(kind: PromptKind, provider: PurchaseCallbacks) {
        // This is how a provider's changed answer takes effect, in either direction.
        if (provider.accepts(kind)) request(kind, provider) else record(kind, provider)
    }

    /** The prompt was answered: it comes down. */
    fun record(kind: PromptKind, provider: PurchaseCallbacks) {
        // Only the prompt of this kind from this very provider comes down. Providers are compared
        // by identity, so a prompt of the same kind from another provider stays up.
        val settings = shown.find { it.promptKind == kind && it.purchaseCallbacks === provider } ?: return
        shown.remove(settings)
        callback?.removeTutorial(settings)
    }
}
