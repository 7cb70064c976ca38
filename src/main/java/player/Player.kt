/*
 * Player model types: empty value classes, a track group with a track count, a player exposing
 * media metadata, and a listener with one callback for each player event.
 */
package player

import text.CueGroup

class AudioAttributes

class MediaMetadata

class PlaybackParameters

class PlaybackException : Exception()

class TrackGroup(@JvmField val length: Int)

interface Player {
    val mediaMetadata: MediaMetadata?
}

interface PlayerListener {
    fun onMediaMetadataChanged(mediaMetadata: MediaMetadata?)

    fun onAudioAttributesChanged(audioAttributes: AudioAttributes?)

    fun onCueGroup(cueGroup: CueGroup?)

    fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?)

    fun onCueList(cues: List<Any?>?)
}
