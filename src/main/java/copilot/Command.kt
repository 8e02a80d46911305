/*
 * Maps each channel call to one typed Command value: parseCommand switches on the method name,
 * pulls every argument through required so a wrong or absent one throws before any Command exists,
 * and turns any name it doesn't know into UnknownCommand instead of failing. Methods without
 * arguments map to shared objects, so they can be matched by identity.
 */
package copilot

import io.flutter.plugin.common.MethodCall

/**
 * A call on "FlutterFramework/android" that MainActivity forwards to the CopilotView.
 */
sealed interface Command

data class LoadProject(val projectId: String, val path: String, val title: String, val flags: List<String>) : Command
data class LoadSlateProject(val slateId: String, val path: String) : Command
object GetCurrentTime : Command
data class SetRegion(val x: Double, val y: Double, val scale: Double) : Command
data class SetSize(val width: Int, val height: Int) : Command
object Play : Command
object Pause : Command
object Stop : Command
object Reset : Command
object Reload : Command
object Resume : Command
object Rewind : Command
data class SetVolume(val value: Double) : Command
data class SetOpacity(val value: Double) : Command
data class SetVisibility(val visible: Boolean) : Command
data class UnknownCommand(val name: String) : Command

/**
 * Throws when an argument is missing or of another type.
 */
fun parseCommand(call: MethodCall): Command = when (call.method) {
    "load_project" -> LoadProject(call.required("projectId"), call.required("path"), call.required("title"), call.required("flags"))
    "load_slate_project" -> LoadSlateProject(call.required("slateId"), call.required("path"))
    "get_current_time" -> GetCurrentTime
    "set_region" -> SetRegion(call.required("x"), call.required("y"), call.required("scale"))
    "set_size" -> SetSize(call.required("width"), call.required("height"))
    "play" -> Play
    "pause" -> Pause
    "stop" -> Stop
    "reset" -> Reset
    "reload" -> Reload
    "resume" -> Resume
    "rewind" -> Rewind
    "set_volume" -> SetVolume(call.required("value"))
    "set_opacity" -> SetOpacity(call.required("value"))
    "set_visibility" -> SetVisibility(call.required("visible"))
    else -> UnknownCommand(call.method)
}

/**
 * The reified T lets as? check the real type. For example, width 1.5 arrives as a Double, fails
 * the Int check, and gives "set_size: missing or mistyped argument width". Generic arguments are
 * erased, so flags is checked only as a List and its elements are never checked.
 */
private inline fun <reified T> MethodCall.required(key: String): T =
    argument<Any>(key) as? T ?: throw IllegalArgumentException("$method: missing or mistyped argument $key")
