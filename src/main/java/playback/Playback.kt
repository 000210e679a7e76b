/*
 * Camera state that holds a value, null until one is set.
 */
package playback

import player.CameraStateValue

class CameraState {
    var stateValue: CameraStateValue? = null
}

class CameraStateSource
