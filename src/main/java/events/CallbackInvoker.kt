/*
 * Calls something on a given listener, which may be null.
 */
package events

interface CallbackInvoker {
    fun invoke(listener: Any?)
}
