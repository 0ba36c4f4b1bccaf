/*
 * Stand-in for the Flutter engine (not served here): its DartExecutor joins two ends in one
 * process, the host's binaryMessenger that the Kotlin handlers use, and dartSide, which plays the
 * Dart side for the example and the tests. A message is handed to the other end's handler at once,
 * on the sender's thread; a channel with no handler replies null.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    private class End : BinaryMessenger {
        val handlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
        lateinit var peer: End

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peer.handlers[channel]
            if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    private val host = End()
    private val dart = End()

    init {
        host.peer = dart
        dart.peer = host
    }

    val binaryMessenger: BinaryMessenger get() = host
    val dartSide: BinaryMessenger get() = dart
}
