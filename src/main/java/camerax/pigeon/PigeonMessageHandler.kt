/*
 * Routes callbacks from many unrelated interfaces through one class whose integer kind, fixed at
 * construction, chooses the branch each overridden method runs and how payload is cast. Camera
 * code uses it to record a deinit completer, schedule fetches, hand the newest image to a capture
 * node, and fail or retry the in-flight request. Playback code uses it to build track lists,
 * collect subtitle cues and forward player or metrics events to a listener. Message-channel code
 * uses it to remove instances by identifier and to turn replies into errors or key-event results.
 * A payload or argument of the wrong type for the chosen branch surfaces as a ClassCastException
 * at the cast.
 */
package camerax.pigeon

import android.os.SystemClock
import android.util.Log

import androidx.datastore.preferences.protobuf.f_2

import analytics.EventTime
import analytics.MetricsListener
import async.FetchRequest
import async.MessageReply
import camera.CaptureException
import cameraimpl.CameraRegistry
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy
import capture.CaptureNode
import collect.FrozenList
import collect.FrozenListBuilder
import collect.ReadOnlyList
import collectionsupport.ArrayLists
import functional.ValueConsumer
import functional.ValueFunction
import futures.Completer
import futures.CompleterResolver
import imagecapture.ProcessingRequest
import keyevents.KeyEventReplyHolder
import listeners.ListenerEvent
import messaging.MessageHandler
import messaging.ReplyCallback
import playback.DecoderCounters
import playback.PlayerComponentListener
import player.AudioAttributes
import player.MediaMetadata
import player.PlaybackException
import player.PlaybackParameters
import player.PlayerListener
import player.TrackGroup
import proxyapi.InfoResultCallbackHolder
import proxyapi.InstanceManagerHostApi
import proxyapi.ProxyApiError
import proxyapi.ReleaseCallback
import proxyapi.RemovalRequest
import proxyapi.ResultCallbackHolder
import resolve.IdResolver
import responders.KeyResponseHandler
import subtitle.CuesWithTiming
import subtitle.Sample
import subtitle.SubtitleExtractor
import support.Helpers
import text.CueGroup
import threads.ThreadChecks
import trackselection.SelectorParameters
import trackselection.TrackInfo
import trackselection.TrackInfoFactory

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Multi-purpose callback: [kind] selects what each interface method does with [payload].
 */
class PigeonMessageHandler(@JvmField val kind: Int, @JvmField val payload: Any?) :
    ListenerEvent, ImageAvailableListener, CompleterResolver, TrackInfoFactory, MessageHandler,
    ValueConsumer, ReplyCallback, ValueFunction {

    /**
     * Records a load error as kind 21 with mediaLoadData as payload; onStartTextInput later copies
     * its dataType into MetricsListener.ioErrorType. The other arguments are not stored.
     */
    constructor(
        eventTime: EventTime?,
        loadEventInfo: LoadEventInfo?,
        mediaLoadData: MediaLoadData?,
        error: IOException?,
        wasCanceled: Boolean
    ) : this(21, mediaLoadData)

    /**
     * Keeps value as payload under the caller's kind; eventTime is not stored.
     */
    constructor(eventTime: EventTime?, value: Any?, kind: Int) : this(kind, value)

    /**
     * Selects kind 22 with value as payload; eventTime and time are not stored.
     */
    constructor(eventTime: EventTime?, value: Any?, time: Long) : this(22, value)

    /**
     * Kind 4 stores the completer on the registry and returns a fixed label. Any other kind treats
     * payload as a nullable FetchRequest, posts a kind-25 DispatchTask carrying the request and
     * completer to the main-thread executor, and returns a label built from the request and the
     * current uptime, such as "req [fetch@1234]".
     */
    override fun onCameraEvent(completer: Completer?): Any? {
        when (kind) {
            4 -> {
                val repository = payload as CameraRegistry
                // Holding repository.lock orders this write with any other code that synchronizes
                // on the same lock.
                synchronized(repository.lock) {
                    repository.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
            else -> {
                val fetchRequest = payload as FetchRequest?
                Helpers.mainThreadExecutor().execute(DispatchTask(25, fetchRequest, completer))
                return "$fetchRequest [fetch@${SystemClock.uptimeMillis()}]"
            }
        }
    }

    /**
     * Casts t to a nullable Long identifier and returns whatever the IdResolver payload maps it
     * to.
     */
    override fun apply(t: Any?): Any? {
        val resolver = payload as IdResolver
        return resolver.resolve(t as Long?)
    }

    /**
     * Hands the latest frame to the CaptureNode payload. When no frame is available, or acquiring
     * throws IllegalStateException, the node's in-flight request fails with a CaptureException,
     * and it is retried first if retries remain.
     */
    override fun analyze(imageReader: ImageReaderProxy) {
        val analyzer = payload as CaptureNode
        try {
            // A null result is handled like a failed acquisition, not as a plain early return.
            val frame = imageReader.acquireLatestImage()
            if (frame != null) {
                analyzer.onImageProxyAvailable(frame)
                return
            }
            // With no current request there is nothing to fail, so a missing frame is dropped
            // without any report.
            val request = analyzer.currentRequest as ProcessingRequest?
            if (request != null) {
                // The id is captured so the recheck below can tell whether the same request is
                // still current.
                val requestId = request.requestId
                val exception = CaptureException("Failed to acquire latest image", null)
                ThreadChecks.checkMainThread()
                // Only fail the request that is still in flight
                val current = analyzer.currentRequest as ProcessingRequest?
                if (current != null && current.requestId == requestId) {
                    val callback = current.callback
                    val takePictureRequest = callback.takePictureRequest
                    ThreadChecks.checkMainThread()
                    // An aborted callback is left alone: no retry is consumed and no error is
                    // sent.
                    if (!callback.isAborted) {
                        ThreadChecks.checkMainThread()
                        // Use up a retry if one is left, otherwise report the error to the app
                        val remaining = takePictureRequest.remainingRetries
                        val retry: Boolean
                        if (remaining > 0) {
                            takePictureRequest.remainingRetries = remaining - 1
                            retry = true
                        } else {
                            retry = false
                        }
                        if (!retry) {
                            ThreadChecks.checkMainThread()
                            // Only the final failure reaches the app, through a kind-18
                            // DispatchTask on the request's appExecutor.
                            takePictureRequest.appExecutor.execute(DispatchTask(18, takePictureRequest, exception))
                        }
                        // The callback is marked complete and its completer failed before any
                        // retry is issued, so the retried request starts after this attempt has
                        // ended.
                        callback.markComplete()
                        callback.captureCompleter.setException(exception)
                        if (retry) {
                            callback.retryControl.retryRequest(takePictureRequest)
                        }
                    }
                }
            }
        } catch (e: IllegalStateException) {
            // Same handling as the null-frame path, except that the CaptureException keeps the
            // IllegalStateException as its cause.
            val request = analyzer.currentRequest as ProcessingRequest?
            if (request != null) {
                val requestId = request.requestId
                val exception = CaptureException("Failed to acquire latest image", e)
                ThreadChecks.checkMainThread()
                val current = analyzer.currentRequest as ProcessingRequest?
                if (current != null && current.requestId == requestId) {
                    val callback = current.callback
                    val takePictureRequest = callback.takePictureRequest
                    ThreadChecks.checkMainThread()
                    if (!callback.isAborted) {
                        ThreadChecks.checkMainThread()
                        val remaining = takePictureRequest.remainingRetries
                        var retry = false
                        if (remaining > 0) {
                            takePictureRequest.remainingRetries = remaining - 1
                            retry = true
                        }
                        if (!retry) {
                            ThreadChecks.checkMainThread()
                            takePictureRequest.appExecutor.execute(DispatchTask(18, takePictureRequest, exception))
                        }
                        callback.markComplete()
                        callback.captureCompleter.setException(exception)
                        if (retry) {
                            callback.retryControl.retryRequest(takePictureRequest)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one TrackInfo per track in the group, so formatSupports needs at least
     * trackGroup.length entries; a group of 3 reads formatSupports[0] to formatSupports[2].
     */
    override fun bindInChildren(
        rendererIndex: Int,
        trackGroup: TrackGroup,
        formatSupports: IntArray
    ): ReadOnlyList {
        // parameters may be null, and every TrackInfo built below receives the same reference.
        val parameters = payload as SelectorParameters?
        val builder = FrozenList.builder()
        // An empty group yields an empty list and reads nothing from formatSupports.
        for (i in 0 until trackGroup.length) {
            builder.add(
                TrackInfo(
                    rendererIndex,
                    trackGroup,
                    i,
                    parameters, formatSupports[i]
                )
            )
        }
        return builder.build()
    }

    /**
     * Kind 7 turns each cue batch into a stored sample for a SubtitleExtractor payload; every
     * other kind appends the batch to a FrozenListBuilder payload.
     */
    override fun accept(t: Any?) {
        when (kind) {
            7 -> {
                val stream = payload as SubtitleExtractor
                val message = t as CuesWithTiming
                val startTimeUs = message.startTimeUs
                val cues = message.cues
                // Cues are encoded together with the duration, while the sample itself is stamped
                // with startTimeUs.
                val data = CueCodec.encode(message.durationUs, cues)
                val sample = Sample(startTimeUs, data)
                // Each sample is kept in stream.samples even when it is not written to the output
                // now.
                stream.samples.add(sample)
                val seekTimeUs = stream.seekTimeUs
                // Written immediately when seekTimeUs holds the sentinel -9223372036854775807 or
                // the cue ends at or after the seek point; with seekTimeUs 5000000 a cue ending at
                // 4000000 is only stored, while one ending at 5000000 is also written.
                if (seekTimeUs == -9223372036854775807L || message.endTimeUs >= seekTimeUs) {
                    stream.writeToOutput(sample)
                }
            }
            else -> {
                val builder = payload as FrozenListBuilder
                builder.add(t as CuesWithTiming?)
            }
        }
    }

    /**
     * Dispatches on kind to one listener call carrying payload. Kinds 12 to 17 expect a
     * PlayerListener, while 19, 20, 21 and the fallback expect a MetricsListener, so a listener of
     * the other type throws at the cast.
     */
    override fun onStartTextInput(listener: Any?) {
        when (kind) {
            12 -> {
                val metadata = payload as MediaMetadata?
                (listener as PlayerListener).onMediaMetadataChanged(metadata)
            }
            13 -> {
                val attributes = payload as AudioAttributes?
                (listener as PlayerListener).onAudioAttributesChanged(attributes)
            }
            14 -> {
                val cueGroup = payload as CueGroup?
                (listener as PlayerListener).onCueGroup(cueGroup)
            }
            15 -> {
                val componentListener = payload as PlayerComponentListener
                (listener as PlayerListener).onMediaMetadataChanged(componentListener.player.mediaMetadata)
            }
            16 -> {
                val parameters = payload as PlaybackParameters?
                (listener as PlayerListener).onPlaybackParametersChanged(parameters)
            }
            17 -> {
                val cues = payload as List<Any?>?
                (listener as PlayerListener).onCueList(cues)
            }
            19 -> {
                val error = payload as PlaybackException?
                (listener as MetricsListener).pendingPlayerError = error
            }
            20 -> {
                val counters = payload as DecoderCounters
                val metrics = listener as MetricsListener
                // Counts are added rather than assigned, so repeated events accumulate; 3 dropped
                // buffers followed by 2 more leave droppedFrames 5 higher.
                metrics.droppedFrames += counters.droppedBufferCount
                metrics.playedFrames += counters.renderedOutputBufferCount
            }
            21 -> {
                val mediaLoadData = payload as MediaLoadData
                val metrics = listener as MetricsListener
                // Only the data type of the failed load is recorded; a later event of this kind
                // overwrites it.
                metrics.ioErrorType = mediaLoadData.dataType
            }
            else -> {
                listener as MetricsListener
            }
        }
    }

    /**
     * Reads the identifier from the first element of the message list and removes it from the
     * registrar's instance manager. It replies with a one-element list holding null on success, or
     * with a three-element error list on failure.
     */
    override fun handleCall(message: Any?, reply: MessageReply?) {
        val hostApi = payload as InstanceManagerHostApi
        val identifier = (message as List<Any?>)[0] as Long
        val wrapped = try {
            // A ReleaseCallback bound to hostApi is passed along with the removal.
            hostApi.registrar.instanceManager.remove(identifier, ReleaseCallback(hostApi))
            Helpers.listOfSingle(null)
        } catch (e: Throwable) {
            // A ProxyApiError keeps its own code, message and details. Any other Throwable is
            // reported as its simple class name, its toString text, and a details string built
            // from its cause and stack trace.
            if (e is ProxyApiError) {
                ArrayLists.asList(arrayOf(e.code, e.errorMessage, e.details))
            } else {
                ArrayLists.asList(
                    arrayOf(
                        e.javaClass.simpleName,
                        e.toString(),
                        f_2.j("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e))
                    )
                )
            }
        }
        // The !! means a null reply throws NullPointerException here, after the removal has
        // already run.
        reply!!.reply(wrapped)
    }

    /**
     * Interprets a channel reply per kind. Kind 9 resolves a key event. The other kinds treat a
     * List reply of more than one element as an error triple, and a reply that is not a List as a
     * channel failure.
     */
    override fun onMessage(reply: Any?) {
        when (kind) {
            24 -> {
                val removalRequest = payload as RemovalRequest
                val identifier = removalRequest.identifier
                // A List of one element or fewer counts as success and does nothing.
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        Helpers.createFailure(
                            ProxyApiError(
                                reply[0] as String,
                                reply[1] as String,
                                reply[2] as String?
                            )
                        )
                        // The same message, naming the identifier, is logged for both the
                        // error-list case and the channel-failure case.
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    // Any reply that is not a List, null included, is treated as a lost channel.
                    Helpers.createFailure(
                        ProxyApiError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }
            }

            // Kinds 26, 27, 28 and the fallback share one pattern and differ only in the type
            // label, the channel name and where the callback comes from. An error triple goes to
            // f_2.s; a reply that is not a List goes to f_2.r with code channel-error and empty
            // details.
            26 -> {
                val aspectRatioStrategyProxyApi = (payload as ResultCallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        f_2.s(
                            ProxyApiError(reply[0] as String, reply[1] as String, reply[2] as String?),
                            "AspectRatioStrategy",
                            aspectRatioStrategyProxyApi
                        )
                    }
                } else {
                    f_2.r(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.",
                        "", "AspectRatioStrategy", aspectRatioStrategyProxyApi
                    )
                }
            }

            27 -> {
                val cameraProxyApi = (payload as ResultCallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        f_2.s(
                            ProxyApiError(reply[0] as String, reply[1] as String, reply[2] as String?),
                            "Camera",
                            cameraProxyApi
                        )
                    }
                } else {
                    f_2.r(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.",
                        "", "Camera", cameraProxyApi
                    )
                }
            }

            28 -> {
                val camera2CameraControlProxyApi = (payload as ResultCallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        f_2.s(
                            ProxyApiError(reply[0] as String, reply[1] as String, reply[2] as String?),
                            "Camera2CameraControl",
                            camera2CameraControlProxyApi
                        )
                    }
                } else {
                    f_2.r(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance'.",
                        "", "Camera2CameraControl", camera2CameraControlProxyApi
                    )
                }
            }

            // A null reply, or one whose handled field cannot be read as JSON, still reaches the
            // handler as false.
            9 -> {
                val callback = payload as KeyEventReplyHolder
                var handled = false
                if (reply != null) {
                    try {
                        handled = (reply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (callback.responseHandler as KeyResponseHandler).onFrameworkResponse(handled)
            }

            else -> {
                // The fallback takes its callback from an InfoResultCallbackHolder rather than a
                // ResultCallbackHolder, so any kind other than 9 and 24 to 28 needs that payload
                // type.
                val camera2CameraInfoProxyApi = (payload as InfoResultCallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        f_2.s(
                            ProxyApiError(reply[0] as String, reply[1] as String, reply[2] as String?),
                            "Camera2CameraInfo",
                            camera2CameraInfoProxyApi
                        )
                    }
                } else {
                    f_2.r(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraInfo.pigeon_newInstance'.",
                        "", "Camera2CameraInfo", camera2CameraInfoProxyApi
                    )
                }
            }
        }
    }
}
