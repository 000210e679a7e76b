package callbacks

import camera.bridge.Registrar
import camerax.PermissionState
import camerax.PermissionsError

/** Ends a permission request: clears [requestState] and delivers null or the denial to [callback]. */
class PermissionCallback(
    val id: Int,
    private val requestState: PermissionState,
    private val callback: Registrar,
) {
    fun onResult(deniedPermission: String?) {
        requestState.inProgress = false
        callback.deliver(deniedPermission?.let { PermissionsError("PermissionDenied", "$it was denied.") })
    }
}
