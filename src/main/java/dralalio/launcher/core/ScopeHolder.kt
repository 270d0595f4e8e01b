/*
 * Holds the SupervisorJob that AppComponent combines with Dispatchers.Main as its scope.
 */
package dralalio.launcher.core

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

class ScopeHolder {
    val scope: CompletableJob = SupervisorJob()
}
