package plugin

/** Takes the reply to one channel message. */
interface Reply<T> {
    fun send(reply: T)
}

interface PositionCallback {
    fun onError(code: Int)
}
