/*
 * Drives CopilotView through MainActivity's channel under Robolectric. Each test builds its
 * activity and asks the engine to create a "gl_view", so that the factory registers the view. It
 * then sends calls with call and checks the answers and the view's state. Time moves only when the
 * test idles the paused main looper, which also advances SystemClock, so clock readings come out
 * exact.
 */
package io.invideo.ai

import android.os.Looper
import android.view.View
import copilot.CopilotView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CopilotViewTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and
     * engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun createView() =
        activity.flutterEngine!!.platformViewsController.createView("gl_view", 0).getView() as CopilotView

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun project(path: String) = mapOf("projectId" to "p1", "path" to path, "title" to "Trip", "flags" to listOf("hd"))

    @Test
    fun callsBeforeAnyViewAnswerAnError() {
        // No view was created, so the answer is an error whose code is that text and whose message
        // is null.
        assertEquals("CopilotView is null: null", activity.call("play"))
    }

    @Test
    fun loadedProjectPlaysOnTheClock() {
        createView()
        val file = folder.newFile("project.json").apply { writeText("{}") }
        assertEquals("", activity.call("load_project", project(file.path)))

        activity.call("play")
        advance(500)
        // 500 ms of playing is 500 * 1000 = 500_000 microseconds.
        assertEquals(500_000L, activity.call("get_current_time"))
        activity.call("pause")
        advance(500)
        assertEquals(500_000L, activity.call("get_current_time"))
        activity.call("resume")
        advance(250)
        activity.call("rewind")
        advance(100)
        // resume runs on from 500_000 to 750_000. rewind drops to 0 but keeps running, so 100 ms
        // more gives 100_000.
        assertEquals(100_000L, activity.call("get_current_time"))
        activity.call("stop")
        advance(100)
        assertEquals(0L, activity.call("get_current_time"))

        // reload reads the file again and stops at 0; without the file it fails and changes nothing.
        activity.call("play")
        advance(100)
        activity.call("reload")
        assertEquals(0L, activity.call("get_current_time"))
        activity.call("play")
        file.delete()
        advance(100)
        activity.call("reload")
        // The failed reload keeps the project and the clock, which has run for 100 ms since play.
        assertEquals(100_000L, activity.call("get_current_time"))

        // After reset no project is left for reload.
        file.writeText("{}")
        activity.call("reset")
        activity.call("play")
        advance(100)
        activity.call("reload")
        // reload with no project does nothing, even though the file exists again, so play's 100 ms
        // remain.
        assertEquals(100_000L, activity.call("get_current_time"))
    }

    @Test
    fun missingProjectFileAnswersTheError() {
        createView()
        val path = File(folder.root, "missing.json").path
        // The answer holds the command's class name and the message of the FileNotFoundException.
        assertEquals("LoadProject failed: $path (No such file or directory)", activity.call("load_project", project(path)))
        assertEquals(
            "LoadSlateProject failed: $path (No such file or directory)",
            activity.call("load_slate_project", mapOf("slateId" to "s1", "path" to path)),
        )
    }

    @Test
    fun viewCommandsChangeTheView() {
        val view = createView()
        assertEquals("", activity.call("set_opacity", mapOf("value" to 0.5)))
        assertEquals(0.5f, view.alpha)
        assertEquals("", activity.call("set_visibility", mapOf("visible" to false)))
        // false means GONE, not INVISIBLE.
        assertEquals(View.GONE, view.visibility)
        assertEquals("", activity.call("set_size", mapOf("width" to 320, "height" to 180)))
        assertEquals(listOf(320, 180), listOf(view.layoutParams.width, view.layoutParams.height))
        assertEquals("", activity.call("set_region", mapOf("x" to 10.0, "y" to 20.0, "scale" to 2.0)))
        assertEquals(listOf(10f, 20f, 2f, 2f), listOf(view.x, view.y, view.scaleX, view.scaleY))

        // A mistyped argument is answered with an error; an unknown method is not implemented.
        assertEquals(
            "set_size failed: set_size: missing or mistyped argument width",
            activity.call("set_size", mapOf("width" to 1.5, "height" to 2.0)),
        )
        // seek parses to UnknownCommand, which is answered as not implemented.
        assertEquals("notImplemented", activity.call("seek"))
    }
}
