package com.prideza.gprinter

import android.os.Looper
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf
import unnamed.PrinterHostApi

/**
 * Plays the Dart side over the engine's messenger, as the Flutter app does: it calls the host API
 * and the "gplife/web_print" channel, and records each call that Kotlin makes on Dart.
 */
class DartSide(activity: MainActivity) {
    private val messenger = activity.flutterEngine!!.dartExecutor.dartSide

    /** Each call from Kotlin, as "method [arguments]". */
    val calls = CopyOnWriteArrayList<String>()

    init {
        val flutterApis = listOf("onPreScan", "onScan", "onScanComplete").map { "FlutterScanApi.$it" } +
            listOf("onConnecting", "onConnected", "onConnectFail", "onDisconnect", "onReceive").map { "FlutterConnectApi.$it" }
        for (name in flutterApis) {
            BasicMessageChannel(messenger, "dev.flutter.pigeon.$name", PrinterHostApi.codec).setMessageHandler { message, reply ->
                calls += name.substringAfter('.') + " " + (message ?: "[]")
                reply.reply(emptyList<Any?>())
            }
        }
    }

    fun calls(method: String) = calls.filter { it.startsWith("$method ") }

    /** Calls a host API method and waits for its reply: [value], or [code, message, details]. */
    fun host(method: String, vararg args: Any?): List<*> {
        val reply = AtomicReference<Any?>()
        BasicMessageChannel(messenger, "dev.flutter.pigeon.PrinterHostApi.$method", PrinterHostApi.codec)
            .send(args.toList()) { reply.set(it ?: "no handler") }
        await { reply.get() != null }
        return reply.get() as List<*>
    }

    /** Calls the web print channel; the answer comes when the export ends. */
    fun webPrint(method: String, arguments: Any?) =
        Answer().also { MethodChannel(messenger, "gplife/web_print").invokeMethod(method, arguments, it) }

    class Answer : MethodChannel.Result {
        @Volatile
        var text: String? = null

        override fun success(result: Any?) {
            text = "$result"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            text = "$errorCode: $errorMessage"
        }

        override fun notImplemented() {
            text = "notImplemented"
        }

        fun await(): String {
            await { text != null }
            return text!!
        }
    }

    companion object {
        /** Runs the main looper until the condition holds, for 10 seconds at most. */
        fun await(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "Timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

        /** Lets other threads finish their work, then runs what they posted to the main looper. */
        fun settle() {
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** The printer's stand-in: a loopback server that records what it gets and answers each write. */
class PrinterServer(private val answer: ByteArray) : Closeable {
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private val received = ByteArrayOutputStream()
    val port = server.localPort
    val address = "127.0.0.1:$port"

    init {
        Thread {
            runCatching { while (true) serve(server.accept()) }
        }.apply { isDaemon = true }.start()
    }

    private fun serve(client: Socket) = Thread {
        client.use {
            val buffer = ByteArray(1024)
            while (true) {
                val count = runCatching { it.getInputStream().read(buffer) }.getOrDefault(-1)
                if (count < 0) break
                synchronized(received) { received.write(buffer, 0, count) }
                runCatching { it.getOutputStream().write(answer) }
            }
        }
    }.apply { isDaemon = true }.start()

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }

    override fun close() = server.close()
}
