package metering

import android.view.Display
import core.CameraInfoHandle

/** A surface of the given size on [display], for the camera in [info]. */
class DisplaySurface(
    val display: Display,
    val info: CameraInfoHandle,
    val width: Float,
    val height: Float,
)
