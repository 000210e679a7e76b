package camera.bridge

import channels.ResultHandler

/**
 * Holds a target for a call; [deliver] hands a result to the [ResultHandler] in [target].
 */
class Registrar(
    @JvmField val target: Any?,
    @JvmField val callId: Int,
) {
    fun deliver(result: Any?) = (target as ResultHandler).onReply(result)
}
