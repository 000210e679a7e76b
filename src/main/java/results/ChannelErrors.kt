package results

import android.util.Log
import camerax.ChannelError

object ChannelErrors {
    /** The error reply `[code, message, details]` for [e]. */
    fun wrapError(e: Throwable): List<Any?> =
        if (e is ChannelError) {
            listOf(e.code, e.message, e.details)
        } else {
            listOf(e.javaClass.simpleName, e.toString(), Log.getStackTraceString(e))
        }

    /** The failed result for [error]. */
    fun fail(error: Throwable): Result<Unit> = Result.failure(error)
}
