/*
 * Marker class for load events, and load data that records a data type.
 */
package camerax.pigeon

class LoadEventInfo

class MediaLoadData(@JvmField val dataType: Int)
