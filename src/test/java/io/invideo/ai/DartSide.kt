/*
 * Plays the Dart end of a method channel for tests. It reads answer right after send returns, so
 * it sees only answers given during send.
 */
package io.invideo.ai

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

const val NO_ANSWER = "no answer"

/**
 * Sends a call on "FlutterFramework/android" as the Dart side would, through the engine that the
 * activity made, and returns its answer: the value, "code: message" for an error, "notImplemented",
 * or NO_ANSWER.
 */
fun MainActivity.call(method: String, arguments: Any? = null): Any? {
    // Starting at NO_ANSWER keeps a late or absent answer apart from a real null success.
    var answer: Any? = NO_ANSWER
    flutterEngine!!.dartExecutor.binaryMessenger.send(
        "FlutterFramework/android",
        MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "$errorCode: $errorMessage"
            }

            override fun notImplemented() {
                answer = "notImplemented"
            }
        },
    )
    return answer
}
