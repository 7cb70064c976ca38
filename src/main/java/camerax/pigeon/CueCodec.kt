/*
 * Serializes cues to bytes with DataOutputStream, so a reader must read a long, an int, then one
 * modified-UTF-8 string per cue.
 */
package camerax.pigeon

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Writes the duration, the cue count and each cue's text.
 */
object CueCodec {
    fun encode(durationUs: Long, cues: List<Any?>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            for (cue in cues) {
                // A null cue is written as the text "null"; writeUTF throws UTFDataFormatException
                // when a cue's encoded text exceeds 65535 bytes.
                out.writeUTF(cue.toString())
            }
        }
        return bytes.toByteArray()
    }
}
