package errors

import camerax.ChannelError

object ConnectionErrors {
    /** The error for a call that could not reach [channelName]. */
    fun create(channelName: String): ChannelError =
        ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}
