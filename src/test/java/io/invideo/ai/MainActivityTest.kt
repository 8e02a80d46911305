/*
 * Checks MainActivity's other platform duties under Robolectric: the notification channels made at
 * start, share intents pushed to Dart on "ShareIntent/events" and remembered for
 * get_share_target_alias, and the switch for the three share aliases. It also checks the HDR
 * playback test against shadowed displays and codecs, and the branch_force_new_session extra on
 * new intents. Each test builds its own activity and reads results through call or through
 * Android's own managers.
 */
package io.invideo.ai

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.Display
import android.view.Display.HdrCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Full component names of the three share aliases, used as intent targets and as
     * ComponentNames.
     */
    private val aliases = listOf("ShareToProjectAlias", "ShareToAgentAlias", "ShareToNotebookAlias").map { "io.invideo.ai.$it" }

    private fun share(action: String, alias: String) = Intent(action).setClassName(RuntimeEnvironment.getApplication(), alias)

    @Test
    fun startMakesBothNotificationChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        mapOf(
            "invideo_ai_marketing" to "Promotions and Offers",
            "invideo_ai_video_generation" to "Video Generation Updates",
        ).forEach { (id, name) ->
            assertEquals(name, manager.getNotificationChannel(id).name)
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(id).importance)
        }
    }

    @Test
    fun shareIntentsArePushedAndAnswered() {
        // The launch intent is already a share, so the first alias is known from onCreate on.
        val controller = Robolectric.buildActivity(MainActivity::class.java, share(Intent.ACTION_SEND, aliases[0])).setup()
        val activity = controller.get()
        val pushed = mutableListOf<String>()
        // The listener is set only after start. The messenger keeps calls sent before any listener
        // and hands them over here, so the share from the launch intent is still heard.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.listen("ShareIntent/events") { pushed += "${it.method} ${it.arguments}" }
        assertEquals(aliases[0], activity.call("get_share_target_alias"))

        controller.newIntent(share(Intent.ACTION_SEND_MULTIPLE, aliases[1]))
        assertEquals(aliases[1], activity.call("get_share_target_alias"))
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        // ACTION_VIEW is not a share, so the alias stays and nothing more is pushed; only two
        // entries follow.
        assertEquals(aliases[1], activity.call("get_share_target_alias"))
        assertEquals(listOf("share_incoming ${aliases[0]}", "share_incoming ${aliases[1]}"), pushed)
    }

    @Test
    fun setShareTargetsEnabledSwitchesAllThreeAliases() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun states() = aliases.map { activity.packageManager.getComponentEnabledSetting(ComponentName(activity, it)) }

        // The flag is the whole argument, not a map entry.
        activity.call("set_share_targets_enabled", true)
        assertEquals(List(3) { PackageManager.COMPONENT_ENABLED_STATE_ENABLED }, states())
        activity.call("set_share_targets_enabled", false)
        assertEquals(List(3) { PackageManager.COMPONENT_ENABLED_STATE_DISABLED }, states())
        activity.call("set_share_targets_enabled", true)
        // With no argument the aliases end up disabled, just as with false.
        activity.call("set_share_targets_enabled")
        assertEquals(List(3) { PackageManager.COMPONENT_ENABLED_STATE_DISABLED }, states())
    }

    /**
     * Adds an HEVC codec that reports the Main10 profile; isEncoder alone makes it a decoder or an
     * encoder.
     */
    private fun addHevcCodec(isEncoder: Boolean) = ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder()
            .setName(if (isEncoder) "hevc.encoder" else "hevc.decoder")
            .setIsEncoder(isEncoder)
            .setCapabilities(
                CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                    .setIsEncoder(isEncoder)
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.HEVCProfileMain10 }))
                    .build()
            )
            .build()
    )

    @Test
    fun hdrPlaybackNeedsAnHdrDisplayAndAnHevcMain10Decoder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        addHevcCodec(isEncoder = false)
        // The default display reports no HDR types yet, so a Main10 decoder alone isn't enough.
        assertEquals(false, activity.call("is_hdr_playback_supported"))

        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, HdrCapabilities.HDR_TYPE_HDR10)
        assertEquals(true, activity.call("is_hdr_playback_supported"))

        ShadowMediaCodecList.reset()
        addHevcCodec(isEncoder = true)
        // The HDR display stays, but with only an encoder left the check fails again, so only a
        // decoder counts.
        assertEquals(false, activity.call("is_hdr_playback_supported"))
    }

    @Test
    fun newIntentForcesANewSessionUnlessRightAfterStart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        // Created and started but not resumed: the new intent gets no extra.
        assertFalse(controller.get().intent.hasExtra("branch_force_new_session"))

        controller.resume().newIntent(Intent(Intent.ACTION_VIEW))
        // Once resumed, the next new intent carries branch_force_new_session set to true.
        assertTrue(controller.get().intent.getBooleanExtra("branch_force_new_session", false))
    }
}
