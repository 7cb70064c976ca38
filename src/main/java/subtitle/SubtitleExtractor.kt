/*
 * Subtitle types: cue groups with timing, encoded samples with start times, and an extractor that
 * keeps stored samples and a seek time and hands samples to its output.
 */
package subtitle

import functional.ValueConsumer

class CuesWithTiming(@JvmField val cues: List<Any?>, @JvmField val startTimeUs: Long, @JvmField val durationUs: Long) {
    /**
     * Computed once at construction; for example, a start of 1000000 and a duration of 3000000
     * give 4000000.
     */
    @JvmField val endTimeUs = startTimeUs + durationUs
}

class Sample(@JvmField val startTimeUs: Long, @JvmField val data: ByteArray)

class SubtitleExtractor(@JvmField val output: ValueConsumer) {
    @JvmField val samples = ArrayList<Sample>()
    @JvmField var seekTimeUs = -9223372036854775807L

    fun writeToOutput(sample: Sample) {
        output.accept(sample)
    }
}
