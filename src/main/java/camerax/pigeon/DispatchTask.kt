/*
 * Runnable that carries a kind and two untyped payloads and casts them only when run, so a payload
 * of the wrong type fails with ClassCastException at run time.
 */
package camerax.pigeon

import async.FetchRequest
import futures.Completer
import imagecapture.TakePictureRequest

/**
 * Kind 18 reports a capture error to the app; any other kind runs the fetch on this thread and
 * completes the completer with its result.
 */
class DispatchTask(@JvmField val kind: Int, @JvmField val payload: Any?, @JvmField val payload2: Any?) : Runnable {

    override fun run() {
        // A null completer skips the fetch entirely because the safe call never evaluates its
        // argument; a null fetch request completes the completer with null.
        when (kind) {
            18 -> (payload as TakePictureRequest).appCallback.accept(payload2)
            else -> (payload2 as Completer?)?.set((payload as FetchRequest?)?.fetch())
        }
    }
}
