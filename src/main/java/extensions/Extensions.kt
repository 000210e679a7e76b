package extensions

import android.content.Context
import camera.bridge.Extension

/** The camera provider whose [source] the default extensions are built for. */
class CameraProvider(
    val source: Context,
)

/** The extension that ties a [CameraProvider] to the host. */
class ExtensionCallback(
    val provider: CameraProvider,
) : Extension
