package video

class RecordingRequest {
    /** Whether audio starts muted; null until [withAudio] is called. */
    var audioMuted: Boolean? = null
        private set

    fun withAudio(muted: Boolean) {
        audioMuted = muted
    }
}
