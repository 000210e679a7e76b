package player

interface CameraCallbacks {
    fun onRequest(request: CameraRequestA)

    fun onRequestUpdate(request: CameraRequestB)
}

class CameraRequestA

class CameraRequestB

class CameraStateValue
