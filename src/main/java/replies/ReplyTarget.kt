/*
 * Receives an error reply, such as one built from a billing outcome.
 */
package replies

import messages.ErrorReply

interface ReplyTarget {
    fun send(reply: ErrorReply)
}
