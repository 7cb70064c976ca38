/*
 * Handles an incoming message with a reply hook, and receives replies.
 */
package messaging

import async.MessageReply

interface MessageHandler {
    fun handleCall(message: Any?, reply: MessageReply?)
}

interface ReplyCallback {
    fun onMessage(reply: Any?)
}
