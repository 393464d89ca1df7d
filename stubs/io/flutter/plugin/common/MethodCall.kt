/*
 * Stand-in for Flutter's MethodCall (the host engine is not served): a method name and its
 * arguments, a map when the call has named arguments.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
