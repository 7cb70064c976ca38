/*
 * Track selection types: per-track info tying together a renderer index, a track group, a track
 * index, selector parameters and format support, and a factory that returns a read-only list of
 * them.
 */
package trackselection

import collect.ReadOnlyList
import player.TrackGroup

class SelectorParameters

class TrackInfo(
    @JvmField val rendererIndex: Int,
    @JvmField val trackGroup: TrackGroup,
    @JvmField val trackIndex: Int,
    @JvmField val parameters: SelectorParameters?,
    @JvmField val formatSupport: Int
)

interface TrackInfoFactory {
    fun bindInChildren(rendererIndex: Int, trackGroup: TrackGroup, formatSupports: IntArray): ReadOnlyList
}
