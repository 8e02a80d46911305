/*
 * Keeps the loaded project and a playback clock, and applies opacity, region and size straight to
 * the view's own properties. Every transport method goes through setClock, which stores a base
 * time, the moment it was stored and whether the clock runs. getCurrentTime adds the real time
 * elapsed since then only while running, so each call reads the current time before it rebases.
 * Loading commits a project only after its file reads in full, then stops the clock.
 */
package copilot

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The video player view. Its renderer is a plain stand-in for the video engine that would draw
 * the project: it only clears the frame. Project loading, the playback clock, volume, opacity,
 * region and size are real.
 */
class CopilotView(context: Context) : GLSurfaceView(context), DefaultLifecycleObserver {
    private class Project(val id: String, val path: String, val title: String?, val flags: List<String>)

    private var project: Project? = null
    private var volume = 1.0

    // The clock: time in microseconds at clockStart, and whether it runs from there.
    private var clockTime = 0L
    private var clockStart = 0L
    private var playing = false

    init {
        setEGLContextClientVersion(2)
        setRenderer(object : Renderer {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) = Unit

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = GLES20.glViewport(0, 0, width, height)

            override fun onDrawFrame(gl: GL10?) = GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        })
    }

    /**
     * These call GLSurfaceView's onResume and onPause that take no argument, not themselves, so
     * the GL thread pauses and resumes with the lifecycle.
     */
    override fun onResume(owner: LifecycleOwner) = onResume()

    override fun onPause(owner: LifecycleOwner) = onPause()

    fun loadProject(projectId: String, path: String, title: String, flags: List<String>): Result<Unit> =
        load(Project(projectId, path, title, flags))

    fun loadSlateProject(slateId: String, path: String): Result<Unit> = load(Project(slateId, path, null, emptyList()))

    /** Reads the project file; only a readable one becomes the current project, stopped at 0. */
    private fun load(next: Project): Result<Unit> = runCatching {
        // readBytes throws for an absent or unreadable file, and runCatching returns that as a
        // failure before project or the clock change.
        File(next.path).readBytes()
        project = next
        stop()
    }

    /**
     * With the clock started at 0 when now() was 1_000_000, now() is 1_500_000 after 500 ms, and
     * this gives 500_000.
     */
    fun getCurrentTime(): Long = if (playing) clockTime + now() - clockStart else clockTime

    private fun now() = SystemClock.elapsedRealtime() * 1000

    private fun setClock(time: Long, run: Boolean) {
        clockTime = time
        clockStart = now()
        playing = run
    }

    fun play() = setClock(getCurrentTime(), true)

    fun resume() = play()

    fun pause() = setClock(getCurrentTime(), false)

    fun stop() = setClock(0, false)

    /**
     * Keeps playing as it was, so a running clock restarts from 0 and keeps counting.
     */
    fun rewind() = setClock(0, playing)

    fun reset() {
        project = null
        stop()
    }

    fun reload() {
        project?.let { load(it) }
    }

    fun setVolume(value: Double) {
        volume = value
    }

    fun setOpacity(value: Double) {
        alpha = value.toFloat()
    }

    fun setRegion(x: Double, y: Double, scale: Double) {
        this.x = x.toFloat()
        this.y = y.toFloat()
        scaleX = scale.toFloat()
        scaleY = scale.toFloat()
    }

    fun setSize(width: Int, height: Int) {
        // layoutParams is null until the view is added to a parent, so calling this earlier
        // throws.
        layoutParams = layoutParams.apply {
            this.width = width
            this.height = height
        }
    }
}
