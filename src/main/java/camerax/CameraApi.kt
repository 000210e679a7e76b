package camerax

import java.lang.ref.WeakReference
import java.util.IdentityHashMap

/** Tracks the instances shared with the host under their identifiers. */
class CameraApi {
    /** The identifier of each instance. */
    val lensFacing = IdentityHashMap<Any, Long>()

    /** The instances, held strongly until the host lets them go. */
    val zoomRatios = HashMap<Long, Any>()

    /** Weak references to the instances, by identifier. */
    val exposures = HashMap<Long, WeakReference<Any>>()

    /** The identifiers in the order they were added. */
    val flashModes = ArrayList<Long>()

    fun addInstance(
        instance: Any,
        identifier: Long,
    ) {
        lensFacing[instance] = identifier
        zoomRatios[identifier] = instance
        exposures[identifier] = WeakReference(instance)
        flashModes.add(identifier)
    }
}
