/*
 * Plain holder for playback metrics: a pending player error, frame counters and an IO error type.
 */
package analytics

import player.PlaybackException

class EventTime

class MetricsListener {
    @JvmField var pendingPlayerError: PlaybackException? = null
    @JvmField var droppedFrames = 0
    @JvmField var playedFrames = 0
    @JvmField var ioErrorType = 0
}
