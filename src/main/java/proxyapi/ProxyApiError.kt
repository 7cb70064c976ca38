/*
 * Proxy API types: an error carrying a code, message and details; holders for callbacks that take
 * such an error and an API name; and a chain from host API through registrar to an instance
 * manager that removes instances by identifier.
 */
package proxyapi

/**
 * The error message is also passed to Throwable, so getMessage() returns errorMessage.
 */
class ProxyApiError(@JvmField val code: String, @JvmField val errorMessage: String?, @JvmField val details: Any?) :
    Throwable(errorMessage)

class ResultCallbackHolder(@JvmField val callback: (ProxyApiError, String) -> Unit)

class InfoResultCallbackHolder(@JvmField val callback: (ProxyApiError, String) -> Unit)

class InstanceManagerHostApi(@JvmField val registrar: ProxyApiRegistrar)

class ProxyApiRegistrar(@JvmField val instanceManager: InstanceManager)

fun interface InstanceManager {
    fun remove(identifier: Long, callback: ReleaseCallback): Any?
}

class ReleaseCallback(@JvmField val hostApi: InstanceManagerHostApi)

class RemovalRequest(@JvmField val identifier: Long)
