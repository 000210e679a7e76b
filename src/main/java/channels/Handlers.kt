/*
 * Interfaces for handling a message with its reply, and a result.
 */
package channels

import plugin.Reply

interface MessageHandler {
    fun onMessage(
        message: Any?,
        reply: Reply<Any?>,
    )
}

interface ResultHandler {
    fun onReply(result: Any?)
}
