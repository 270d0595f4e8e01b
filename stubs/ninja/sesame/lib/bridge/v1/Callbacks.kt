// Stand-in for the Sesame app's bridge library (ninja.sesame.lib.bridge.v1), which no registry
// serves: the callbacks through which Sesame answers the launcher.
package ninja.sesame.lib.bridge.v1

/** Told when the link to the Sesame app comes up or goes down. */
interface SesameInitOnComplete {
    fun onConnect()
    fun onDisconnect()
}

/** Gets the integration state that Sesame settled on after a change was requested. */
interface IntegrationOnComplete {
    fun onComplete(enabled: Boolean)
}

/** Gets the suggestions that follow a search. */
interface SuggestOnComplete {
    fun onComplete(suggestions: List<SesameShortcut>)
}
