package plugin

import android.content.Context
import android.os.Handler
import camera.bridge.Extension
import camera.bridge.ExtensionListener
import camera.bridge.ExtensionsFactory

/** Builds one extension for each listener, in the order the listeners are given. */
class DefaultExtensions(
    private val source: Context,
) : ExtensionsFactory {
    override fun createExtensions(
        mainHandler: Handler,
        firstListener: ExtensionListener,
        secondListener: ExtensionListener,
        thirdListener: ExtensionListener,
        fourthListener: ExtensionListener,
    ): Array<Extension?> {
        val listeners = arrayOf(firstListener, secondListener, thirdListener, fourthListener)
        return Array(listeners.size) { ListenerExtension(source, mainHandler, listeners[it]) }
    }

    /** An extension that reports to its listener on the handler's thread. */
    class ListenerExtension(
        val source: Context,
        val handler: Handler,
        val listener: ExtensionListener,
    ) : Extension
}
