/*
 * Hosts the Flutter UI and bridges it to native features over two method channels. Calls on
 * FlutterFramework/android land in onMethodCall, which answers the HDR-support, share-alias and
 * alias-toggle queries directly and forwards every other call, as a parsed command, to the
 * CopilotView stored by the gl_view factory. A share intent from onCreate or onNewIntent is
 * recorded in incomingShareClassName and pushed to Flutter on ShareIntent/events, and Flutter can
 * also fetch the stored name later. A forceNewSession flag, flipped by lifecycle callbacks,
 * decides whether onNewIntent tags an incoming intent with a force-new-session extra before
 * handling it.
 */
package io.invideo.ai

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.View
import androidx.core.hardware.display.DisplayManagerCompat
import copilot.CopilotView
import copilot.GetCurrentTime
import copilot.GlViewFactory
import copilot.LoadProject
import copilot.LoadSlateProject
import copilot.NotificationChannels
import copilot.Pause
import copilot.Play
import copilot.Reload
import copilot.Reset
import copilot.Resume
import copilot.Rewind
import copilot.SetOpacity
import copilot.SetRegion
import copilot.SetSize
import copilot.SetVisibility
import copilot.SetVolume
import copilot.Stop
import copilot.UnknownCommand
import copilot.parseCommand
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {
    /**
     * Class name of the component targeted by the most recent share intent; it is null before any
     * share intent and is never cleared, so get_share_target_alias keeps returning it until
     * another share intent replaces it.
     */
    private var incomingShareClassName: String? = null
    private var shareChannel: MethodChannel? = null
    /**
     * Filled through the factory's storeView callback; while it is null, every command except the
     * three native-only methods is answered with an error.
     */
    private var copilotView: CopilotView? = null
    /**
     * Starts true, is set true by onPause and onResume and false by onStart, and is read only by
     * onNewIntent.
     */
    private var forceNewSession = true

    /**
     * Handles incoming share intents (ACTION_SEND / ACTION_SEND_MULTIPLE).
     * Stores the class name of the intent's target component and forwards it to Flutter.
     * Works for both cold start (onCreate) and warm resume (onNewIntent).
     */
    private fun handleShareIntent(intent: Intent?) {
        val action = intent?.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
        incomingShareClassName = intent?.component?.className
        // If shareChannel is not yet set, the safe call skips the push, but the stored name stays
        // available through get_share_target_alias.
        shareChannel?.invokeMethod("share_incoming", incomingShareClassName)
    }

    /**
     * True only when the default display reports HDR and isHevcHdrSupported finds a suitable
     * decoder; a missing default display yields false.
     */
    private fun isHdrPlaybackSupported(): Boolean {
        val displayManager = DisplayManagerCompat.getInstance(this@MainActivity)
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.isHdr == true &&
                isHevcHdrSupported()
    }

    /**
     * Scans regular codecs for a decoder whose MIME types contain video/hevc, ignoring case, and
     * whose capabilities list a Main10 or Main10 HDR10 profile. The outer runCatching turns any
     * failure of the whole scan into false, while the inner one counts a single codec whose
     * capabilities query throws as unsupported without ending the search.
     */
    private fun isHevcHdrSupported(): Boolean = runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codecInfo ->
            !codecInfo.isEncoder &&
                    codecInfo.supportedTypes.any { type ->
                        type.contains(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true)
                    } &&
                    runCatching {
                        val caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC)
                        caps.profileLevels.any {
                            it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 ||
                                    it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                        }
                    }.getOrDefault(false)
        }
    }.getOrDefault(false)

    private fun setShareTargetsEnabled(enabled: Boolean) {
        // All three components receive the same state in one pass.
        val aliases = listOf(
            "io.invideo.ai.ShareToProjectAlias",
            "io.invideo.ai.ShareToAgentAlias",
            "io.invideo.ai.ShareToNotebookAlias",
        )
        val newState =
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP asks the package manager not to kill the running app when the component
        // state changes.
        aliases.forEach { aliasName ->
            packageManager.setComponentEnabledSetting(
                ComponentName(this@MainActivity, aliasName),
                newState,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles a share intent that launched the activity.
        handleShareIntent(intent)
        // Creates two channels, both at high importance, each given an id and a user-visible name.
        NotificationChannels.create(
            this@MainActivity,
            "invideo_ai_marketing",
            "Promotions and Offers",
            NotificationManager.IMPORTANCE_HIGH,
        )
        NotificationChannels.create(
            this@MainActivity,
            "invideo_ai_video_generation",
            "Video Generation Updates",
            NotificationManager.IMPORTANCE_HIGH,
        )
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // this assumes that only single instance of CopilotView
        val glViewFactory =
            GlViewFactory(lifecycle, storeView = { view -> copilotView = view })
        // Flutter platform views of type gl_view are built by this factory, and each view handed
        // to storeView replaces copilotView, so commands reach the most recently stored view.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "gl_view",
            glViewFactory
        )

        // copilot view message between flutter and android layer
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "FlutterFramework/android")
            .setMethodCallHandler(this)

        // Share intent event channel: notify Flutter when a share intent arrives
        shareChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "ShareIntent/events")
    }

    /**
     * The three native-only methods are checked first, so they work even before any gl_view
     * exists; each command branch below replies with an empty string on success.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "is_hdr_playback_supported") {
            result.success(isHdrPlaybackSupported())
            return
        }
        if (call.method == "get_share_target_alias") {
            result.success(incomingShareClassName)
            return
        }
        if (call.method == "set_share_targets_enabled") {
            // A missing or non-Boolean argument counts as false and disables the components.
            setShareTargetsEnabled(call.arguments as? Boolean ?: false)
            result.success(null)
            return
        }

        // Without a stored view the call is logged and answered with an error.
        copilotView?.let { view ->
            try {
                // The when handles each parsed command type; UnknownCommand is answered with
                // notImplemented rather than with an error.
                val command = parseCommand(call)
                when (command) {
                    // load video model
                    is LoadProject -> {
                        val res = view.loadProject(
                            command.projectId,
                            command.path,
                            command.title,
                            command.flags,
                        )
                        // A null or failed result becomes an error; for example, a null result
                        // gives the code LoadProject failed with the message Unknown error, and so
                        // does a failure without a message.
                        if (res?.isSuccess == true) {
                            result.success("")
                        } else {
                            val err = res?.exceptionOrNull()?.message ?: "Unknown error"
                            result.error("LoadProject failed", err, null)
                        }
                    }

                    is LoadSlateProject -> {
                        // Handled the same way as LoadProject, with the error code
                        // LoadSlateProject failed.
                        val res = view.loadSlateProject(command.slateId, command.path)
                        if (res?.isSuccess == true) {
                            result.success("")
                        } else {
                            val err = res?.exceptionOrNull()?.message ?: "Unknown error"
                            result.error("LoadSlateProject failed", err, null)
                        }
                    }

                    // video playback
                    GetCurrentTime -> result.success(view.getCurrentTime())
                    is SetRegion -> {
                        view.setRegion(command.x, command.y, command.scale)
                        result.success("")
                    }

                    is SetSize -> {
                        view.setSize(command.width, command.height)
                        result.success("")
                    }

                    Play -> {
                        view.play()
                        result.success("")
                    }
                    Pause -> {
                        view.pause()
                        result.success("")
                    }
                    Stop -> {
                        view.stop()
                        result.success("")
                    }
                    is SetVolume -> {
                        view.setVolume(command.value)
                        result.success("")
                    }

                    is SetOpacity -> {
                        view.setOpacity(command.value)
                        result.success("")
                    }

                    Reset -> {
                        view.reset()
                        result.success("")
                    }
                    Reload -> {
                        view.reload()
                        result.success("")
                    }
                    Resume -> {
                        view.resume()
                        result.success("")
                    }
                    Rewind -> {
                        view.rewind()
                        result.success("")
                    }
                    is SetVisibility -> {
                        Log.d("ANDROID_PLATFORM", "Visibility ${command.visible}")
                        // GONE rather than INVISIBLE, so the hidden view also gives up its layout
                        // space.
                        view.visibility = if (command.visible) View.VISIBLE else View.GONE
                        result.success("")
                    }

                    is UnknownCommand -> {
                        Log.e("ANDROID_PLATFORM", "Unknown MethodCall ${command.name}")
                        result.notImplemented()
                    }
                }
            } catch (ex: Exception) {
                Log.w("ANDROID_PLATFORM", ex.toString())
                // Any exception from parsing or from the view is reported with the call's method
                // name followed by failed as the error code; for example, a call named play gives
                // play failed.
                result.error("${call.method} failed", ex.message, null)
            }
        } ?: run {
            Log.w("ANDROID_PLATFORM", "CopilotView is null")
            result.error("CopilotView is null", null, null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // An intent arriving after onStart but before the next onResume or onPause finds the flag
        // false and gets no extra, while one arriving after onPause or onResume gets it.
        if (forceNewSession) {
            intent.putExtra("branch_force_new_session", true)
        }
        handleShareIntent(intent)
        // Later getIntent calls then return this intent, including any extra added above.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onPause() {
        forceNewSession = true
        super.onPause()
    }

    override fun onResume() {
        forceNewSession = true
        super.onResume()
    }

    override fun onStart() {
        forceNewSession = false
        super.onStart()
    }
}
