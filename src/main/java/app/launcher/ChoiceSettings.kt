package app.launcher

/**
 * A prompt on the home screen: its kind and the provider that makes its card.
 */
class ChoiceSettings(val promptKind: PromptKind, val purchaseCallbacks: PurchaseCallbacks)
