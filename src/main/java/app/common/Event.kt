/*
 * Wraps a value that is handed out once; later reads give null.
 */
package app.common

class Event<T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled() = if (handled) null else content.also { handled = true }
}
