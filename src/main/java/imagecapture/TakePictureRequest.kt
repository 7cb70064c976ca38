/*
 * Capture request types: a take-picture request holding its retry count, app executor and app
 * callback; a wrapper adding a completer, a retry hook and abort and completion flags; and a
 * processing request that refers to that wrapper by id.
 */
package imagecapture

import functional.ValueConsumer
import futures.Completer
import java.util.concurrent.Executor

class ProcessingRequest(@JvmField val requestId: Int, @JvmField val callback: RequestWithCallback)

class RequestWithCallback(
    @JvmField val takePictureRequest: TakePictureRequest,
    @JvmField val captureCompleter: Completer,
    @JvmField val retryControl: RetryControl
) {
    /**
     * Both flags start false; markComplete sets isComplete, while isAborted is set directly by
     * callers.
     */
    @JvmField var isAborted = false
    @JvmField var isComplete = false

    fun markComplete() {
        isComplete = true
    }
}

class TakePictureRequest(
    @JvmField var remainingRetries: Int,
    @JvmField val appExecutor: Executor,
    @JvmField val appCallback: ValueConsumer
)

fun interface RetryControl {
    fun retryRequest(request: TakePictureRequest)
}
