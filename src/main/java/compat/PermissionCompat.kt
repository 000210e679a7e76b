/*
 * Wrappers over Context.checkSelfPermission and Activity.requestPermissions; the request's result
 * comes back later through the Activity's permission callback.
 */
package compat

import android.app.Activity
import android.content.Context

object PermissionCompat {
    fun checkSelfPermission(
        context: Context,
        permission: String,
    ): Int = context.checkSelfPermission(permission)

    fun requestPermissions(
        activity: Activity,
        permissions: Array<String>,
        requestCode: Int,
    ) = activity.requestPermissions(permissions, requestCode)
}
