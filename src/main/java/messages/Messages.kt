package messages

class ErrorReply {
    var code: Long? = null
    var message: String? = null
}

/** A failed purchases-updated call, as the error list gave it. */
class PurchaseUpdate(
    val code: String?,
    val details: Any?,
    val message: String?,
)
