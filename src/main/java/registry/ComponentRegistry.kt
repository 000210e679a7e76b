package registry

import components.ServiceKey

/** The components a factory may ask for: by type, all of a type, or by [ServiceKey]. */
class ComponentRegistry(
    private val components: List<Any>,
    private val qualified: Map<ServiceKey, Any> = emptyMap(),
) {
    fun <T> get(type: Class<T>): T? = components.firstOrNull(type::isInstance)?.let(type::cast)

    fun <T> setOf(type: Class<T>): Set<T> = components.filter(type::isInstance).mapTo(LinkedHashSet(), type::cast)

    /** Looks the component up each time the provider is called. */
    fun <T> getProvider(type: Class<T>): () -> T? = { get(type) }

    fun getQualified(key: ServiceKey): Any? = qualified[key]
}
