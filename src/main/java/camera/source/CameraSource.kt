/*
 * Bundles a camera source's context, persistence key, limits, image settings provider and
 * executor.
 */
package camera.source

import android.content.Context
import imaging.ImageSettings
import java.util.concurrent.Executor

class CameraSource(
    val context: Context,
    val persistenceKey: String,
    val limits: Set<CameraLimits>,
    val imageSettingsProvider: () -> ImageSettings?,
    val executor: Executor,
)

class CameraLimits
