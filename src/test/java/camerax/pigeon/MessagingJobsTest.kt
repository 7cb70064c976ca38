/*
 * Robolectric tests of PigeonMessageHandler's messaging paths: identifier resolution, replies to
 * instance removal, logging of failed strong-reference removal, error callbacks for new instances,
 * and key-event responses. Replies are captured through lambdas, and log output is read back
 * through ShadowLog, which collects android.util.Log calls under Robolectric. Error replies use a
 * three-element list of code, message and details.
 */
package camerax.pigeon

import android.util.Log
import keyevents.KeyEventReplyHolder
import proxyapi.InfoResultCallbackHolder
import proxyapi.InstanceManager
import proxyapi.InstanceManagerHostApi
import proxyapi.ProxyApiError
import proxyapi.ProxyApiRegistrar
import proxyapi.RemovalRequest
import proxyapi.ResultCallbackHolder
import responders.KeyResponseHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest {

    @Test
    fun resolvesIdentifier() {
        // Kind 0 with an IdResolver passes the identifier through apply.
        assertEquals("id 5", PigeonMessageHandler(0, resolve.IdResolver { "id $it" }).apply(5L))
    }

    /**
     * Sends a removal call for identifier 7 through a host API wired to the given instance
     * manager, and returns the reply the handler posts, or null if it posts none.
     */
    private fun removeReply(remove: InstanceManager): Any? {
        val hostApi = InstanceManagerHostApi(ProxyApiRegistrar(remove))
        var replied: Any? = null
        PigeonMessageHandler(0, hostApi).handleCall(listOf(7L)) { replied = it }
        return replied
    }

    @Test
    fun removesInstanceAndReplies() {
        val removed = ArrayList<Pair<Long, InstanceManagerHostApi>>()
        val manager = InstanceManager { id, callback -> removed.add(id to callback.hostApi) }
        // A successful removal replies with a one-element list holding null.
        assertEquals(listOf(null), removeReply(manager))
        assertEquals(7L, removed.single().first)
        // The release callback carries the same host API, which leads back through its registrar
        // to this manager.
        assertSame(manager, removed.single().second.registrar.instanceManager)
    }

    @Test
    fun removalFailuresAreReplied() {
        // A ProxyApiError is replied as its code, message and details.
        assertEquals(listOf("code", "message", "details"), removeReply { _, _ -> throw ProxyApiError("code", "message", "details") })
        val cause = RuntimeException("root")
        val failure = IllegalArgumentException("bad", cause)
        val reply = removeReply { _, _ -> throw failure } as List<*>
        // Any other throwable is replied as its simple class name, its toString, and a detail
        // string that combines the cause with the full stack trace.
        assertEquals(listOf("IllegalArgumentException", failure.toString()), reply.subList(0, 2))
        assertEquals("Cause: $cause, Stacktrace: ${Log.getStackTraceString(failure)}", reply[2])
    }

    @Test
    fun failedStrongReferenceRemovalIsLogged() {
        val handler = PigeonMessageHandler(24, RemovalRequest(9))
        // A one-element reply counts as success and logs nothing.
        handler.onMessage(listOf(null))
        assertEquals(0, ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size)
        // A three-element error reply and a reply that is not a list each log one error naming
        // identifier 9.
        handler.onMessage(listOf("code", "message", null))
        handler.onMessage("not a list")
        val logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")
        assertEquals(2, logs.size)
        for (log in logs) {
            assertEquals(Log.ERROR, log.type)
            assertEquals("Failed to remove Dart strong reference with identifier: 9", log.msg)
        }
    }

    @Test
    fun newInstanceErrorsReachCallbackWithApiName() {
        val apis = listOf(26 to "AspectRatioStrategy", 27 to "Camera", 28 to "Camera2CameraControl", 29 to "Camera2CameraInfo")
        for ((kind, api) in apis) {
            val calls = ArrayList<List<Any?>>()
            val callback: (ProxyApiError, String) -> Unit = { error, name -> calls.add(listOf(error.code, error.errorMessage, error.details, name)) }
            // Kind 29 takes the info callback holder; the other kinds take the plain result
            // holder.
            val handler = PigeonMessageHandler(kind, if (kind == 29) InfoResultCallbackHolder(callback) else ResultCallbackHolder(callback))
            // A one-element reply produces no callback, which is why only two calls are expected.
            handler.onMessage(listOf(null))
            handler.onMessage(listOf("code", "message", "details"))
            // A null reply becomes a channel-error that names the API's pigeon_newInstance
            // channel, with empty details.
            handler.onMessage(null)
            val channel = "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.$api.pigeon_newInstance'."
            assertEquals(listOf(listOf("code", "message", "details", api), listOf("channel-error", channel, "", api)), calls)
        }
    }

    @Test
    fun keyEventResponseIsHandledOnce() {
        val answers = ArrayList<Boolean>()
        val handler = PigeonMessageHandler(9, KeyEventReplyHolder(KeyResponseHandler { answers.add(it) }))
        // Each reply yields exactly one answer: true from the handled flag, and false for a null
        // reply or for a JSON object without that flag.
        handler.onMessage(JSONObject().put("handled", true))
        handler.onMessage(null)
        handler.onMessage(JSONObject())
        assertEquals(listOf(true, false, false), answers)
        // Exactly one of the three replies is logged as a JSON message that could not be unpacked.
        assertTrue(ShadowLog.getLogsForTag("KeyEventChannel").single().msg.startsWith("Unable to unpack JSON message: "))
    }
}
