/*
 * Records a result value or a failure; setting one never clears the other.
 */
package futures

class Completer {
    @JvmField var value: Any? = null
    @JvmField var exception: Throwable? = null

    fun set(value: Any?) {
        this.value = value
    }

    fun setException(t: Throwable) {
        exception = t
    }
}

interface CompleterResolver {
    fun onCameraEvent(completer: Completer?): Any?
}
