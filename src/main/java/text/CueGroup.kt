/*
 * Empty marker class for a group of cues.
 */
package text

class CueGroup
