package components

import registry.ComponentRegistry

/** Builds a component from what the [ComponentRegistry] holds. */
interface ProxyLoader {
    fun create(registry: ComponentRegistry): Any
}

/** Names a component that is registered under a qualifier rather than by its type alone. */
data class ServiceKey(
    val qualifier: String,
    val type: Class<*>,
)
