/*
 * Owns one external OES texture and a program of two shaders that copies it onto a quad filling
 * the viewport. The constructor creates and configures the texture, and initialize builds the
 * program and looks up its attribute and uniform handles. Then, for each frame, draw loads the
 * SurfaceTexture's transform and a rotation into two uniforms and draws the quad as a strip of
 * four vertices. initialize must run before draw, because program and the handles start at 0, and
 * all three need the same GL context.
 */
package copilot

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import io.invideo.ai.OffscreenSurfaceCreationException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws the external texture that a SurfaceTexture fills into the bound framebuffer, rotated.
 * Every call needs a current GL context on the calling thread.
 */
class TextureRender {
    /**
     * Pass this id to a SurfaceTexture so that the frames it receives land in this texture.
     */
    val textureId: Int
    private var program = 0
    private var positionHandle = 0
    private var textureCoordHandle = 0
    private var mvpMatrixHandle = 0
    private var stMatrixHandle = 0
    private val mvpMatrix = FloatArray(16)
    private val stMatrix = FloatArray(16)

    // A full-screen quad as a triangle strip: x, y, then u, v for each corner.
    private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(
        floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
        )
    )

    init {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // The texture must be bound for the glTexParameteri calls below to apply to it.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // External textures allow only linear or nearest filtering, with no mipmaps, and only
        // clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Compiles and links the program. A failure throws with GL's log.
     */
    fun initialize() {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw OffscreenSurfaceCreationException("Could not link program: $log")
        }
        // These names must match the shader sources; a name the linked program doesn't use gives
        // -1.
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix")
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw OffscreenSurfaceCreationException("Could not compile shader $type: $log")
        }
        return shader
    }

    /**
     * Draws into a square viewport of sourceSize pixels, rotated by rotation degrees.
     */
    fun draw(surfaceTexture: SurfaceTexture, rotation: Int, sourceSize: Int) {
        GLES20.glViewport(0, 0, sourceSize, sourceSize)
        // This is the transform of the last updateTexImage. draw never calls updateTexImage, so
        // the caller must latch the newest frame first.
        surfaceTexture.getTransformMatrix(stMatrix)
        // A rotation about z: with rotation 90 the corner (1, -1) goes to (1, 1), turning the
        // picture a quarter turn counterclockwise.
        Matrix.setRotateM(mvpMatrix, 0, rotation.toFloat(), 0f, 0f, 1f)

        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)

        // Each vertex is 4 floats, 16 bytes: the position first, the texture coordinate after it.
        vertices.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(positionHandle)
        // The Buffer overload takes its start from the buffer's position at this call, so texture
        // coordinates begin at float 2 of each vertex of 4 floats. Each pointer must be set right
        // after its position.
        vertices.position(2)
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(textureCoordHandle)

        // Android's Matrix arrays are column-major like GL's, so no transpose is needed.
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    private companion object {
        /**
         * aPosition and aTextureCoord get two floats each, and GL fills z with 0 and w with 1. The
         * w of 1 lets the translation in uSTMatrix take effect.
         */
        const val VERTEX_SHADER = """
            uniform mat4 uMVPMatrix;
            uniform mat4 uSTMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = uMVPMatrix * aPosition;
                vTextureCoord = (uSTMatrix * aTextureCoord).xy;
            }
        """

        /**
         * sTexture is never set, so it keeps its default unit 0, which is the unit draw activates
         * before binding.
         */
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """
    }
}
