/*
 * Robolectric tests of PigeonMessageHandler's media paths: track binding, storing subtitle samples
 * and filtering them by seek time, collecting cues, dispatching to player listeners, and recording
 * playback metrics. Each test builds a handler around a real target and asserts on the target's
 * fields or on the calls a listener records. Some kinds are selected through other constructors
 * instead of an explicit kind number.
 */
package camerax.pigeon

import analytics.EventTime
import analytics.MetricsListener
import collect.FrozenList
import player.AudioAttributes
import player.MediaMetadata
import player.PlaybackException
import player.PlaybackParameters
import player.Player
import player.PlayerListener
import player.TrackGroup
import playback.DecoderCounters
import playback.PlayerComponentListener
import subtitle.CuesWithTiming
import subtitle.Sample
import subtitle.SubtitleExtractor
import text.CueGroup
import trackselection.SelectorParameters
import trackselection.TrackInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {

    @Test
    fun bindsOneTrackInfoPerTrack() {
        val parameters = SelectorParameters()
        val group = TrackGroup(3)
        // Renderer 2, a three-track group and three format supports give one TrackInfo per track;
        // for example, track 1 becomes (renderer 2, index 1, support 3).
        val tracks = PigeonMessageHandler(0, parameters).bindInChildren(2, group, intArrayOf(4, 3, 0))
        assertEquals(3, tracks.size)
        tracks.forEachIndexed { i, track ->
            track as TrackInfo
            assertEquals(listOf(2, i, intArrayOf(4, 3, 0)[i]), listOf(track.rendererIndex, track.trackIndex, track.formatSupport))
            assertSame(group, track.trackGroup)
            assertSame(parameters, track.parameters)
        }
    }

    @Test
    fun subtitleSamplesAreStoredAndWrittenFromSeek() {
        val written = ArrayList<Any?>()
        val extractor = SubtitleExtractor { written.add(it) }
        val handler = PigeonMessageHandler(7, extractor)
        // Cues a and b start at 1000000, last 3000000 and end at 4000000; the seek time still has
        // its initial value, so this sample is written.
        handler.accept(CuesWithTiming(listOf("a", "b"), 1000000, 3000000))
        extractor.seekTimeUs = 5000000
        // After the seek to 5000000, this cue ends at 4000000, before the seek time, so it is
        // stored but not written.
        handler.accept(CuesWithTiming(listOf("c"), 2000000, 2000000))
        // This cue ends at 6000000, after the seek time, so it is both stored and written.
        handler.accept(CuesWithTiming(listOf("d"), 2000000, 4000000))
        assertEquals(listOf(1000000L, 2000000L, 2000000L), extractor.samples.map { it.startTimeUs })
        // Sample data is the cues encoded with CueCodec using the cue duration, not the end time.
        assertArrayEquals(CueCodec.encode(3000000, listOf("a", "b")), extractor.samples[0].data)
        assertEquals(listOf(extractor.samples[0], extractor.samples[2]), written)
    }

    @Test
    fun cuesAreAppendedInOrder() {
        val builder = FrozenList.builder()
        val cue = CuesWithTiming(listOf("a"), 0, 1)
        PigeonMessageHandler(8, builder).accept(cue)
        // A null cue is appended as is, so the built list keeps it in its place.
        PigeonMessageHandler(8, builder).accept(null)
        assertEquals(listOf(cue, null), builder.build())
    }

    @Test
    fun playerEventsReachListener() {
        val calls = ArrayList<Any?>()
        val listener = object : PlayerListener {
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata?) { calls.add(mediaMetadata) }
            override fun onAudioAttributesChanged(audioAttributes: AudioAttributes?) { calls.add(audioAttributes) }
            override fun onCueGroup(cueGroup: CueGroup?) { calls.add(cueGroup) }
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) { calls.add(playbackParameters) }
            override fun onCueList(cues: List<Any?>?) { calls.add(cues) }
        }
        // Kinds 12, 13, 14, 16 and 17 each forward their payload to the matching listener method.
        val payloads = listOf(12 to MediaMetadata(), 13 to AudioAttributes(), 14 to CueGroup(), 16 to PlaybackParameters(), 17 to listOf("cue"))
        for ((kind, payload) in payloads) {
            PigeonMessageHandler(kind, payload).onStartTextInput(listener)
        }
        val player = object : Player {
            override var mediaMetadata: MediaMetadata? = MediaMetadata()
        }
        val handler = PigeonMessageHandler(15, PlayerComponentListener(player))
        // The metadata is replaced after the kind 15 handler is built and the assertion expects
        // the new value, so the player is read when the event fires, not at construction.
        player.mediaMetadata = MediaMetadata()
        handler.onStartTextInput(listener)
        assertEquals(payloads.map { it.second } + player.mediaMetadata, calls)
    }

    @Test
    fun playbackMetricsAreRecorded() {
        val metrics = MetricsListener()
        val error = PlaybackException()
        // The three-argument form with a PlaybackException selects kind 19 and stores the error as
        // pending on the listener.
        PigeonMessageHandler(EventTime(), error, 19).onStartTextInput(metrics)
        assertSame(error, metrics.pendingPlayerError)
        metrics.droppedFrames = 3
        val counters = DecoderCounters()
        counters.droppedBufferCount = 2
        counters.renderedOutputBufferCount = 7
        // Kind 20 adds dropped buffers to dropped frames (3 + 2 = 5), and played frames go from 0
        // to the 7 rendered buffers.
        PigeonMessageHandler(20, counters).onStartTextInput(metrics)
        assertEquals(listOf(5, 7), listOf(metrics.droppedFrames, metrics.playedFrames))
        // The five-argument form takes the IO error type from the load data's data type, here 4.
        PigeonMessageHandler(EventTime(), LoadEventInfo(), MediaLoadData(4), null, false).onStartTextInput(metrics)
        assertEquals(4, metrics.ioErrorType)
    }

    @Test
    fun otherKindsOnlyCastToMetricsListener() {
        val handler = PigeonMessageHandler(EventTime(), Sample(0, ByteArray(0)), 1L)
        // An event time, a sample and a long select kind 22.
        assertEquals(22, handler.kind)
        // Kind 22 accepts a MetricsListener without error, but any other listener type fails the
        // cast.
        handler.onStartTextInput(MetricsListener())
        assertThrows(ClassCastException::class.java) { handler.onStartTextInput(Any()) }
    }
}
