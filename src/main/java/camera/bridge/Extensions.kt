package camera.bridge

import android.os.Handler

/** Builds the extensions that a host wires to its four listeners. */
interface ExtensionsFactory {
    fun createExtensions(
        mainHandler: Handler,
        firstListener: ExtensionListener,
        secondListener: ExtensionListener,
        thirdListener: ExtensionListener,
        fourthListener: ExtensionListener,
    ): Array<Extension?>
}

/** Receives the events of one extension; the host hands it in. */
interface ExtensionListener

interface Extension
