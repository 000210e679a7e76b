package camerax

import android.util.Size

/** Observes the camera for [host]. */
class CameraHostObserver(
    val host: CameraHost,
)

/** Listens to the camera for [host]. */
class CameraHostListener(
    val host: CameraHost,
)

class SizeWrapper(
    val size: Size,
)

class IdentifierHolder(
    val identifier: Long,
)

class LiveDataWrapper {
    val observers = mutableListOf<Any>()
}
