/*
 * Concatenates four values into one string, and turns an error code, message and details into a
 * ProxyApiError that reaches a callback together with an API name.
 */
package androidx.datastore.preferences.protobuf

import proxyapi.ProxyApiError

object f_2 {
    fun j(a: String, b: Any?, c: String, d: String): String = a + b + c + d

    /**
     * An error reply is passed to the callback together with the API name.
     */
    fun s(error: ProxyApiError, apiName: String, callback: (ProxyApiError, String) -> Unit) {
        callback(error, apiName)
    }

    /**
     * Builds the error and hands it to s, so the callback receives exactly the code, message and
     * details given here.
     */
    fun r(code: String, message: String?, details: Any?, apiName: String, callback: (ProxyApiError, String) -> Unit) {
        s(ProxyApiError(code, message, details), apiName, callback)
    }
}
