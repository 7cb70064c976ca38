/*
 * Single-method interfaces: one produces a value on demand, one accepts a reply.
 */
package async

fun interface FetchRequest {
    fun fetch(): Any?
}

fun interface MessageReply {
    fun reply(reply: Any?)
}
