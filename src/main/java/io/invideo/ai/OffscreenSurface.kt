/*
 * Wraps a SurfaceTexture bound to TextureRender's texture, so that frames queued into it can be
 * picked by timestamp and drawn into a caller's 2D texture. updateTexture latches frames until one
 * suits a requested position and then, unless told to skip, attaches the caller's texture to a
 * private framebuffer and has TextureRender draw into it; forceUpdate only drains pending frames.
 * Both need an EGL context current on the calling thread and an unreleased surface, otherwise they
 * log and return, and both create the framebuffer lazily on first use. releaseSurface frees the
 * surface and the framebuffer, after which updates return early.
 */
package io.invideo.ai

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.util.Log
import copilot.TextureRender
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import kotlin.math.abs

class OffscreenSurface @Throws(OffscreenSurfaceCreationException::class) constructor() {
    /**
     * Set once setup has been attempted; cleared only by releaseSurface after it deletes the
     * framebuffer.
     */
    private var isInitialised: Boolean = false
    private val textureRender: TextureRender = TextureRender()

    /**
     * Holds the single framebuffer name; 0 means none was generated or it has been deleted.
     */
    private val frameBuffer: IntArray = IntArray(1) { 0 }

    val surfaceTexture: SurfaceTexture

    init {
        surfaceTexture = SurfaceTexture(textureRender.textureId)
        textureRender.initialize()
    }

    /**
     * True only when a context, a display, a draw surface and a read surface are all current on
     * this thread.
     */
    private fun isGLContextAvailable(): Boolean {
        val context = (EGLContext.getEGL() as EGL10).eglGetCurrentContext()
        val display = (EGLContext.getEGL() as EGL10).eglGetCurrentDisplay()
        val drawSurface = (EGLContext.getEGL() as EGL10).eglGetCurrentSurface(EGL10.EGL_DRAW)
        val readSurface = (EGLContext.getEGL() as EGL10).eglGetCurrentSurface(EGL10.EGL_READ)
        return !(context == EGL10.EGL_NO_CONTEXT || display == EGL10.EGL_NO_DISPLAY || drawSurface == EGL10.EGL_NO_SURFACE || readSurface == EGL10.EGL_NO_SURFACE)
    }

    /**
     * Callers set isInitialised before calling this, so a generation error is logged but setup is
     * not repeated on later calls.
     */
    private fun setup() {
        GLES20.glGenFramebuffers(1, frameBuffer, 0)

        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("OffscreenSurface", "Failed to generate framebuffer: 0x${error.toString(16)}")
            return
        }

        Log.i("OffscreenSurface", "Framebuffer setup complete (FBO: ${frameBuffer[0]})")
    }

    /**
     * Force Updates the SurfaceTexture by consuming all pending frames
     * Use this when you need to force an update without drawing to FBO
     */
    fun forceUpdate() {
        try {
            if (!isGLContextAvailable()) {
                Log.w("OffscreenSurface - forceUpdate", "GL context is not available ")
                return
            }

            if (surfaceTexture.isReleased) {
                Log.w("OffscreenSurface - forceUpdate", "Surface released, can't update")
                return
            }

            // Ensure framebuffer is set up before any operations
            if (!isInitialised) {
                isInitialised = true
                setup()
            }

            // First, consume all pending frames
            var previousTimestamp = -1L
            var consumedFrames = 0
            var iterations = 0
            val maxIterations = 1000

            // Latches frames until the timestamp stops changing, meaning no newer frame was
            // latched; for example, timestamps 10, 20, 20 stop with consumedFrames at 2. The cap
            // of 1000 bounds the loop if the timestamps keep changing.
            while (iterations < maxIterations) {
                surfaceTexture.updateTexImage()
                val currentTimestamp = surfaceTexture.timestamp

                if (currentTimestamp == previousTimestamp) {
                    Log.d("OffscreenSurface", "forceUpdate completed after consuming $consumedFrames frames")
                    break
                }

                previousTimestamp = currentTimestamp
                consumedFrames++
                iterations++
            }

            if (iterations >= maxIterations) {
                Log.e("OffscreenSurface", "forceUpdate hit $maxIterations iteration limit - possible infinite loop! Consumed $consumedFrames frames")
            }
        } catch (e: Exception) {
            // Any exception, including one from updateTexImage, is rethrown as
            // OffscreenSurfaceUpdateException carrying its message or a default text.
            e.printStackTrace()
            throw OffscreenSurfaceUpdateException(e.message ?: "Failed to update surface texture")
        }
    }

    fun releaseSurface() {
        // The check keeps repeated calls from releasing the surface twice.
        if (!surfaceTexture.isReleased) {
            Log.w("OffscreenSurface - releaseSurface", "OffscreenSurface released!")
            surfaceTexture.release()
        }

        // The framebuffer is deleted only if it was generated, and its name is zeroed so a
        // repeated call skips the deletion.
        if (isInitialised && frameBuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0)
            frameBuffer[0] = 0
            isInitialised = false
        }
    }

    /**
     * Updates the SurfaceTexture to the specified timestamp and optionally renders to FBO
     *
     * When `skipRender` is true, the surface is updated but GL rendering is skipped.
     */
    fun updateTexture(textureId: Int, position: Long, rotation: Int, sourceSize: Int, skipRender: Boolean) {
        try {
            if (!isGLContextAvailable()) {
                Log.w("OffscreenSurface - updateTexture", "GL context is not available ")
                return
            }

            if (surfaceTexture.isReleased) {
                Log.w("OffscreenSurface - updateTexture", "Surface released, can't update")
                return
            }

            if (!isInitialised) {
                isInitialised = true
                setup()
            }

            // Always update the SurfaceTexture to keep it in sync,
            // but conditionally skip drawing to FBO
            val desired = position * 1000L

            // Guard against infinite loops.
            val maxFrameConsumeAttempts = 1000
            // desired is position times 1000, which puts it on the nanosecond scale of
            // SurfaceTexture.timestamp when position is in microseconds; each pass calls
            // updateTexImage and then checks the exit conditions below.
            var consumedFrames = 0
            var lastTimestamp = -1L
            var foundFrame = false

            // For position 500000, desired is 500000000; a frame at 466666666 is about 33 ms
            // short, so the loop goes on, and a following frame at 499000000 falls within the 2 ms
            // tolerance and is used. A frame at 510000000 would also be used, because it is
            // already past the target.
            while (consumedFrames < maxFrameConsumeAttempts) {
                surfaceTexture.updateTexImage()
                val ts = surfaceTexture.timestamp

                val delta = abs(desired - ts)
                if (desired == ts) {
                    foundFrame = true
                    break
                }

                // 2ms = slightly-less-than-fraction-of a frame for 60fps video
                if (delta <= 2000000L) {
                    foundFrame = true
                    break
                }

                // if desired < surface - valid frame is already consumed
                // return last frame.
                if (ts > desired) {
                    foundFrame = true
                    break
                }

                // If no further frames are queued, use the last frame.
                if (ts == lastTimestamp) {
                    Log.w("OffscreenSurface", "No newer frames available, using last frame (target=$desired, surface=$ts)")
                    foundFrame = true
                    break
                }

                // desired > surface - consume next frame
                lastTimestamp = ts
                consumedFrames++
            }

            // Reached only when 1000 passes end without meeting any exit condition; nothing is
            // drawn in that case.
            if (!foundFrame) {
                Log.e("OffscreenSurface", "Could not find suitable frame after $maxFrameConsumeAttempts attempts - possible infinite loop (target=$desired, surface=$lastTimestamp)")
                return
            }

            // Skip rendering if only updating track
            if (skipRender) {
                // The surface has still advanced, but the caller's texture keeps its previous
                // contents.
                return
            }

            // Bind FBO
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0])
            // Attaching the caller's texture as colour attachment 0 makes TextureRender's draw
            // land in that texture; the texture must be a 2D texture with allocated storage for
            // the framebuffer to be complete.
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                textureId,
                0,
            )

            // Check framebuffer status
            val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            // When the framebuffer is incomplete, the default framebuffer is bound again before
            // returning, so later GL calls do not target this one, and nothing is drawn.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                val statusName = when (status) {
                    GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> "INCOMPLETE_ATTACHMENT"
                    GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> "MISSING_ATTACHMENT"
                    GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> "UNSUPPORTED"
                    else -> "UNKNOWN(0x${status.toString(16)})"
                }
                Log.e("OffscreenSurface", "Framebuffer not complete after texture attach: $statusName")
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                return
            }

            // Draw
            textureRender.draw(surfaceTexture, rotation, sourceSize)

            // Unbind framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        } catch (e: Exception) {
            // Failures are wrapped the same way as in forceUpdate.
            e.printStackTrace()
            throw OffscreenSurfaceUpdateException(e.message ?: "Failed to update surface texture")
        }
    }
}
