/*
 * Stand-in for the Flutter engine's BinaryMessenger (the host engine is not served). It works in
 * process and without a codec: the Dart side (the start example, the tests) calls a channel's
 * handler through call() and reads in received what the Android side sent it with invokeMethod.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Each invokeMethod that reached Dart: channel, method and arguments, in order. */
    val received = mutableListOf<Triple<String, String, Any?>>()

    /** Plays Dart: calls [method] on [channel]; the reply is filled in once the handler answers. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }

    /** A reply as Dart gets it; like the engine's, it takes one answer only. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var error: String? = null
            private set

        private fun answer(result: Any?, code: String?) {
            check(!done) { "Reply already submitted" }
            value = result
            error = code
            done = true
        }

        override fun success(result: Any?) = answer(result, null)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(null, errorCode)
        override fun notImplemented() = answer(null, "notImplemented")
        override fun toString() = if (!done) "pending" else error?.let { "error $it" } ?: "success $value"
    }
}
