/*
 * Passes each available image straight to its output consumer and holds the current request.
 */
package capture

import functional.ValueConsumer

class CaptureNode(@JvmField val output: ValueConsumer) {
    @JvmField var currentRequest: Any? = null

    fun onImageProxyAvailable(image: Any) {
        output.accept(image)
    }
}
