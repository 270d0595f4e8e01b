// Stand-in for libsu (com.topjohnwu.superuser), which no registry serves. This machine has no
// root shell to hand out, so every command ends as su does when access is denied: not run, with
// a failing result delivered to the callback on the main thread.
package com.topjohnwu.superuser

import android.os.Handler
import android.os.Looper

abstract class Shell {
    class Result(val commands: List<String>, val code: Int, val err: List<String>) {
        val isSuccess: Boolean get() = code == 0
    }

    fun interface ResultCallback {
        fun onResult(result: Result)
    }

    class Job(private val commands: List<String>) {
        fun submit(callback: ResultCallback) {
            val result = Result(commands, 1, listOf("root shell not available"))
            Handler(Looper.getMainLooper()).post { callback.onResult(result) }
        }
    }

    object Config {
        var shellFlags = 0
            private set
        var verbose = false
            private set

        fun setFlags(flags: Int) {
            shellFlags = flags
        }

        fun verboseLogging(verbose: Boolean) {
            this.verbose = verbose
        }
    }

    companion object {
        @JvmStatic
        fun su(vararg commands: String): Job = Job(commands.toList())
    }
}
