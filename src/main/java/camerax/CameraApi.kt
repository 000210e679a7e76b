package camerax

import java.lang.ref.WeakReference
import java.util.IdentityHashMap

/** Tracks the instances shared with the host under their identifiers. */
class CameraApi {
    /** The identifier of each instance. */
    val identifiers = IdentityHashMap<Any, Long>()

    /** The instances, held strongly until the host lets them go. */
    val strongInstances = HashMap<Long, Any>()

    /** Weak references to the instances, by identifier. */
    val weakInstances = HashMap<Long, WeakReference<Any>>()

    /** The identifiers in the order they were added. */
    val addedIdentifiers = ArrayList<Long>()

    fun addInstance(
        instance: Any,
        identifier: Long,
    ) {
        identifiers[instance] = identifier
        strongInstances[identifier] = instance
        weakInstances[identifier] = WeakReference(instance)
        addedIdentifiers.add(identifier)
    }
}
