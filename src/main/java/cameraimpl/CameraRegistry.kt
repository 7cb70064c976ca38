/*
 * Registry holding a lock object and a deinit completer, plus interfaces for reading images.
 */
package cameraimpl

import futures.Completer

class CameraRegistry {
    @JvmField val lock = Any()
    @JvmField var deinitCompleter: Completer? = null
}

interface ImageAvailableListener {
    fun analyze(imageReader: ImageReaderProxy)
}

fun interface ImageReaderProxy {
    fun acquireLatestImage(): Any?
}
