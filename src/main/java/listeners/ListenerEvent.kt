package listeners

interface ListenerEvent {
    fun onStartTextInput(`object`: Any?)
}
