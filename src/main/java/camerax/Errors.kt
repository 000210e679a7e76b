package camerax

/** An error to send back over a channel as `[code, message, details]`. */
class ChannelError(
    val code: String,
    override val message: String?,
    val details: Any?,
) : Throwable(message)

class PermissionsError(
    val code: String,
    val description: String,
)
