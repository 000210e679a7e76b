package camerax

import android.content.pm.PackageManager
import callbacks.PermissionCallback
import channels.ResultHandler
import codec.CodecUtils
import plugin.Reply

/** Takes the Activity's permission result and tells [permissionCallback] what was denied. */
class PermissionsListener(
    private val permissionCallback: PermissionCallback,
) {
    /** Returns false for a result of another request code, which is left to other listeners. */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != 9796) return false
        val denied = permissions.indices.firstOrNull { grantResults.getOrNull(it) != PackageManager.PERMISSION_GRANTED }
        permissionCallback.onResult(denied?.let { permissions[it] })
        return true
    }
}

/** Sends each result to [reply] as a success reply. */
class ResultCallbackAdapter(
    private val reply: Reply<Any?>,
    private val callId: Int,
) : ResultHandler {
    override fun onReply(result: Any?) = reply.send(CodecUtils.ok(result))
}
