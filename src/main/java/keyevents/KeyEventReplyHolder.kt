/*
 * Wraps a key-event response handler of any type.
 */
package keyevents

class KeyEventReplyHolder(@JvmField val responseHandler: Any?)
