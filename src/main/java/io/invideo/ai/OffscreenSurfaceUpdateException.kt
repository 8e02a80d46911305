/*
 * Wraps any exception raised while OffscreenSurface updates its texture.
 */
package io.invideo.ai

class OffscreenSurfaceUpdateException(message: String) : Exception(message)
