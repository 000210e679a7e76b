package camera2

import camerax.PermissionsListener

/** The host's binding to the Activity, which passes permission results to its listeners. */
interface PermissionBinding {
    fun addResultListener(listener: PermissionsListener)
}

/** A camera control backed by Camera2. */
class Camera2ControlImpl(
    val camera2Control: Any,
)
