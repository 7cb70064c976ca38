/*
 * Robolectric tests of PigeonMessageHandler's camera paths: each test builds a handler from a kind
 * number and a target, drives onCameraEvent or analyze, and checks the target's state. Capture
 * tests plug in consumers and retry hooks that either record calls or throw AssertionError, so any
 * unexpected call fails the test. The app executor runs tasks inline, which makes reports visible
 * as soon as analyze returns.
 */
package camerax.pigeon

import android.os.Looper
import android.os.SystemClock
import cameraimpl.CameraRegistry
import cameraimpl.ImageReaderProxy
import camera.CaptureException
import capture.CaptureNode
import futures.Completer
import imagecapture.ProcessingRequest
import imagecapture.RequestWithCallback
import imagecapture.TakePictureRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {

    @Test
    fun deinitStoresCompleterInRegistry() {
        val registry = CameraRegistry()
        val completer = Completer()
        // Kind 4 with a registry returns a fixed tag and must keep the given completer in the
        // registry.
        assertEquals("CameraRepository-deinit", PigeonMessageHandler(4, registry).onCameraEvent(completer))
        assertSame(completer, registry.deinitCompleter)
    }

    @Test
    fun fetchRunsOnMainThreadAndCompletes() {
        val request = async.FetchRequest { Looper.myLooper() == Looper.getMainLooper() }
        val completer = Completer()
        val tag = PigeonMessageHandler(0, request).onCameraEvent(completer)
        // The tag embeds the uptime at the moment of the call, and the test relies on
        // Robolectric's clock not advancing before it reads the uptime again here.
        assertEquals("$request [fetch@${SystemClock.uptimeMillis()}]", tag)
        // The fetch is posted to the main looper, so the completer stays empty until that looper
        // is idled.
        assertNull(completer.value)
        shadowOf(Looper.getMainLooper()).idle()
        // The fetch reports whether it ran on the main looper, so true shows the work moved to the
        // main thread.
        assertEquals(true, completer.value)
    }

    @Test
    fun frameGoesToOutput() {
        val frames = ArrayList<Any?>()
        val node = CaptureNode { frames.add(it) }
        // The reader returns a frame, which must reach the node's output unchanged.
        PigeonMessageHandler(0, node).analyze { "frame" }
        assertEquals(listOf("frame"), frames)
    }

    @Test
    fun missingFrameRetriesOrReportsToApp() {
        val failure = IllegalStateException("closed")
        // Covers a reader that returns no image, which gives no cause, and one that throws, whose
        // exception becomes the cause; each runs with zero and with one retry left.
        for ((reader, cause) in listOf(ImageReaderProxy { null } to null, ImageReaderProxy { throw failure } to failure)) {
            for (retries in 0..1) {
                val reported = ArrayList<Any?>()
                val retried = ArrayList<TakePictureRequest>()
                val takePicture = TakePictureRequest(retries, { it.run() }, { reported.add(it) })
                val callback = RequestWithCallback(takePicture, Completer()) { retried.add(it) }
                val node = CaptureNode { throw AssertionError() }
                node.currentRequest = ProcessingRequest(1, callback)
                PigeonMessageHandler(0, node).analyze(reader)

                val error = callback.captureCompleter.exception as CaptureException
                assertEquals("Failed to acquire latest image", error.message)
                assertSame(cause, error.cause)
                assertTrue(callback.isComplete)
                // With one retry left, the request is counted down to zero and retried instead of
                // reported; with zero left, the error goes to the app through its callback.
                assertEquals(0, takePicture.remainingRetries)
                assertEquals(if (retries == 1) listOf(takePicture) else listOf(), retried)
                assertEquals(if (retries == 1) listOf() else listOf(error), reported)
            }
        }
    }

    @Test
    fun abortedOrMissingRequestIsLeftAlone() {
        val callback = RequestWithCallback(TakePictureRequest(0, { it.run() }, { throw AssertionError() }), Completer()) {
            throw AssertionError()
        }
        // An aborted request and a missing request must both be ignored for both reader outcomes,
        // because every hook here throws AssertionError if it is called.
        callback.isAborted = true
        for (request in listOf(null, ProcessingRequest(1, callback))) {
            val node = CaptureNode { throw AssertionError() }
            node.currentRequest = request
            PigeonMessageHandler(0, node).analyze { null }
            PigeonMessageHandler(0, node).analyze { throw IllegalStateException() }
        }
        assertNull(callback.captureCompleter.exception)
    }
}
