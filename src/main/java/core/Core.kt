package core

class CameraInfoHandle

/** Wraps a camera control; [implementation] gives the control behind it. */
class ControlHandle(
    private val implementation: Any,
) {
    fun implementation(): Any = implementation
}
