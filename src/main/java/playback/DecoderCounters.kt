/*
 * Decoder buffer counters, and a listener holder that wraps a player.
 */
package playback

import player.Player

class DecoderCounters {
    @JvmField var droppedBufferCount = 0
    @JvmField var renderedOutputBufferCount = 0
}

class PlayerComponentListener(@JvmField val player: Player)
