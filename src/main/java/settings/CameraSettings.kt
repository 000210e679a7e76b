package settings

class CameraSettings(
    val name: String,
    val cameraId: String,
) {
    /** The key that the settings of this camera are stored under. */
    fun persistenceKey(): String = "$name+$cameraId"
}
