/*
 * Event that is dispatched by passing it a listener of any type.
 */
package listeners

interface ListenerEvent {
    fun onStartTextInput(listener: Any?)
}
