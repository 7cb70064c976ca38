/*
 * Receives whether the framework handled a key event.
 */
package responders

fun interface KeyResponseHandler {
    fun onFrameworkResponse(handled: Boolean)
}
