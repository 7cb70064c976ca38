/*
 * Small helpers: an executor that posts work to the main looper, a one-element list and a failed
 * Result.
 */
package support

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object Helpers {
    /**
     * Each execute creates a new Handler and posts to it, so tasks run later on the main thread
     * and never inline.
     */
    fun mainThreadExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }

    fun listOfSingle(element: Any?): List<Any?> = listOf(element)

    fun createFailure(exception: Throwable) = Result.failure<Unit>(exception)
}
