/*
 * Throws IllegalStateException when called from any thread other than the main looper's thread.
 */
package threads

import android.os.Looper

object ThreadChecks {
    fun checkMainThread() {
        check(Looper.getMainLooper().thread == Thread.currentThread()) { "Not in application's main thread" }
    }
}
