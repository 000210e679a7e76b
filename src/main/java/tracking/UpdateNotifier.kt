package tracking

interface UpdateNotifier {
    /** The value waiting to be delivered. */
    val pendingValue: Any?

    fun deliver(value: Any?)
}
