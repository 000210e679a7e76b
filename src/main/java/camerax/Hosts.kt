package camerax

import android.content.Context
import camera.bridge.Registrar

/** What the host API handlers share: the context, the instances and the permission binding. */
class PigeonProxyApiRegistrar(
    val context: Context?,
    val instanceManager: CameraApi,
    val permissionRegistrar: Registrar,
)

class CameraHost(
    val pigeonRegistrar: PigeonProxyApiRegistrar,
)

class CameraInfoHost(
    val pigeonRegistrar: PigeonProxyApiRegistrar,
) {
    fun removeObservers(liveData: LiveDataWrapper) = liveData.observers.clear()
}

class ExposureHost(
    val pigeonRegistrar: PigeonProxyApiRegistrar,
)

class AudioHost(
    val pigeonRegistrar: PigeonProxyApiRegistrar,
)

/** Whether a permission request is waiting for its result. */
class PermissionState {
    var inProgress = false
}

class SystemServices(
    val host: CameraHost,
) {
    val permissionState = PermissionState()
}
