/*
 * Exception named in the @Throws declaration of OffscreenSurface's constructor.
 */
package io.invideo.ai

class OffscreenSurfaceCreationException(message: String) : Exception(message)
