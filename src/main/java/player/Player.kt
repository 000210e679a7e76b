/*
 * Callbacks for camera requests and their updates, with the request types.
 */
package player

interface CameraCallbacks {
    fun onRequest(request: CameraRequest)

    fun onRequestUpdate(request: CameraRequestUpdate)
}

class CameraRequest

class CameraRequestUpdate

class CameraStateValue
