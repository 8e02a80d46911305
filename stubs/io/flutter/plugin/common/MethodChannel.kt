// Stand-in for Flutter's engine: not Flutter's code. Method calls pass as objects, not encoded
// messages; what the platform sends to a channel that Dart doesn't listen to yet waits for it.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = HashMap<String, (MethodCall) -> Unit>()
    private val waiting = HashMap<String, MutableList<MethodCall>>()

    /** The Dart side's door: sends [call] on [channel]; the answer comes back through [result]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Runs the handler at once and gets its answer before returning, while Flutter delivers
        // these messages later on the platform thread.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** The Dart side's door: hears each call that the platform invokes on [channel]. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        listeners[channel] = listener
        waiting.remove(channel)?.forEach(listener)
    }

    internal fun deliver(channel: String, call: MethodCall) {
        listeners[channel]?.invoke(call) ?: waiting.getOrPut(channel) { mutableListOf() }.add(call)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.deliver(name, MethodCall(method, arguments))
}
