package unityconsent

import android.util.Log

object UnityConsentErrors {
    /** The error reply `[class, text, stack trace]` for a failed consent call. */
    fun wrapError(throwable: Throwable): List<Any?> =
        listOf(throwable.javaClass.simpleName, throwable.toString(), Log.getStackTraceString(throwable))
}
