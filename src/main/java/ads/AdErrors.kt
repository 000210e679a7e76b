package ads

import results.ChannelErrors

object AdErrors {
    /** The error reply for a failed ad call, in the same form as the channel errors. */
    fun wrapError(e: Throwable): List<Any?> = ChannelErrors.wrapError(e)
}
