// The message API that Dart and Kotlin share, in the shape that a Pigeon generator gives it.
@file:Suppress("UNCHECKED_CAST")

package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

private const val CHANNEL_PREFIX = "dev.flutter.pigeon."

/**
 * A success reply is a one-element list. A null result gives [null], which is what the tests
 * expect from initialize and transmit.
 */
private fun wrapResult(result: Any?): List<Any?> = listOf(result)

/**
 * An error reply has three elements: the exception's simple class name, its message and its cause
 * as text. For example, an Exception("printer not found: nobody") with no cause gives [Exception,
 * printer not found: nobody, null].
 */
private fun wrapError(exception: Throwable): List<Any?> =
    listOf(exception.javaClass.simpleName, exception.message, exception.cause?.toString())

/**
 * Travels as its raw number, not its ordinal or name. The numbers run 0 to 6 in declaration order.
 */
enum class PORT(val raw: Int) {
    BLE_BLUETOOTH(0),
    BLUETOOTH(1),
    USB(2),
    USB_ACCESSORY(3),
    SERIAL(4),
    ETHERNET(5),
    UDP(6);

    companion object {
        /**
         * Returns null for a number that no constant has, such as 7, instead of throwing.
         */
        fun ofRaw(raw: Int): PORT? = values().firstOrNull { it.raw == raw }
    }
}

/** The standard codec, with PORT as type 129 followed by its raw value. */
private class MessagesPigeonCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type) {
        // A null inner value, or a raw number that ofRaw does not know, decodes to null. The "as
        // PORT" cast in startScan's handler then throws, and Dart gets an error reply.
        129.toByte() -> (readValue(buffer) as Number?)?.let { PORT.ofRaw(it.toInt()) }
        else -> super.readValueOfType(type, buffer)
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // Checked before super, because the standard codec does not know this enum and would
        // reject it.
        if (value is PORT) {
            stream.write(129)
            // The raw value is written as an Int, which is why the reader above reads it back
            // through a Number cast.
            writeValue(stream, value.raw)
        } else {
            super.writeValue(stream, value)
        }
    }
}

/** Called by Dart: each method has a channel "dev.flutter.pigeon.PrinterHostApi.<method>". */
interface PrinterHostApi {
    /**
     * Returns before any reply is sent. The callback methods let the implementation answer later,
     * while disconnect answers with its return value.
     */
    fun initialize()
    fun startScan(type: PORT, callback: (Result<Boolean>) -> Unit)
    fun stopScan(callback: (Result<Boolean>) -> Unit)
    fun connect(id: String, callback: (Result<Long>) -> Unit)
    fun transmit(id: String, data: ByteArray, callback: (Result<Unit>) -> Unit)
    fun transmitWithParam(id: String, data: ByteArray, param: Any, callback: (Result<Unit>) -> Unit)
    fun disconnect(id: String): Boolean
    fun print(id: String, data: ByteArray, maxWidth: Long, count: Long, dither: Boolean, callback: (Result<Unit>) -> Unit)

    companion object {
        // Shared by both directions and by the test's Dart side, so every end agrees on type 129.
        val codec: MessageCodec<Any?> by lazy { MessagesPigeonCodec() }

        /** Registers api's methods on the messenger, or removes them when api is null. */
        fun setUp(binaryMessenger: BinaryMessenger, api: PrinterHostApi?) {
            // Wraps body so that any throw, including a bad argument cast or an index out of
            // range, reaches Dart as an error reply instead of escaping the channel.
            fun serve(method: String, body: (PrinterHostApi, List<Any?>, BasicMessageChannel.Reply<Any?>) -> Unit) {
                val channel = BasicMessageChannel(binaryMessenger, "${CHANNEL_PREFIX}PrinterHostApi.$method", codec)
                channel.setMessageHandler(api?.let {
                    BasicMessageChannel.MessageHandler { message, reply ->
                        try {
                            // A null message, as sent for a method without arguments, becomes an
                            // empty list. Indexing args then throws, and the catch below handles
                            // it.
                            body(it, (message as List<Any?>?).orEmpty(), reply)
                        } catch (exception: Throwable) {
                            // Only throws raised before body returns land here. A failure reported
                            // later through a callback goes through answer instead.
                            reply.reply(wrapError(exception))
                        }
                    }
                })
            }
            // Turns a Result into a reply: success of Unit becomes [null], any other value becomes
            // [value], and a failure becomes the three-element error list. For example, connect
            // succeeding with 1L replies [1].
            fun <T> answer(reply: BasicMessageChannel.Reply<Any?>): (Result<T>) -> Unit = { result ->
                reply.reply(result.fold({ wrapResult(it.takeUnless { it is Unit }) }, ::wrapError))
            }
            // initialize takes no callback, so it is answered only after it returns.
            serve("initialize") { api, _, reply ->
                api.initialize()
                reply.reply(wrapResult(null))
            }
            serve("startScan") { api, args, reply -> api.startScan(args[0] as PORT, answer(reply)) }
            serve("stopScan") { api, _, reply -> api.stopScan(answer(reply)) }
            serve("connect") { api, args, reply -> api.connect(args[0] as String, answer(reply)) }
            serve("transmit") { api, args, reply ->
                api.transmit(args[0] as String, args[1] as ByteArray, answer(reply))
            }
            // The parameter must not be null. A null throws at the !! and is answered as an error.
            serve("transmitWithParam") { api, args, reply ->
                api.transmitWithParam(args[0] as String, args[1] as ByteArray, args[2]!!, answer(reply))
            }
            // disconnect answers synchronously: its Boolean is the reply, for example false for an
            // id that is not connected.
            serve("disconnect") { api, args, reply -> reply.reply(wrapResult(api.disconnect(args[0] as String))) }
            // The numbers are cast through Number and converted with toLong, because the codec may
            // decode a Dart int as either Int or Long.
            serve("print") { api, args, reply ->
                api.print(
                    args[0] as String,
                    args[1] as ByteArray,
                    (args[2] as Number).toLong(),
                    (args[3] as Number).toLong(),
                    args[4] as Boolean,
                    answer(reply)
                )
            }
        }
    }
}

/** Sends a call to Dart on "dev.flutter.pigeon.<api>.<method>"; Dart answers [] or [code, message, details]. */
private fun callDart(messenger: BinaryMessenger, name: String, args: List<Any?>?, callback: (Result<Unit>) -> Unit) {
    val channelName = CHANNEL_PREFIX + name
    BasicMessageChannel(messenger, channelName, PrinterHostApi.codec).send(args) {
        callback(
            when {
                // A reply that is not a list, such as null, becomes a connection failure.
                it !is List<*> -> Result.failure(IllegalStateException("Unable to establish connection on channel: '$channelName'."))
                // Any list longer than one element counts as an error, and only its code and
                // message are kept. An empty or one-element list counts as success.
                it.size > 1 -> Result.failure(IllegalStateException("${it[0]}: ${it[1]}"))
                else -> Result.success(Unit)
            }
        )
    }
}

/**
 * Scan events sent to Dart. The tests expect onPreScan first, then one onScan per device with id,
 * port name and JSON, then onScanComplete.
 */
class FlutterScanApi(private val binaryMessenger: BinaryMessenger) {
    fun onPreScan(callback: (Result<Unit>) -> Unit) = callDart(binaryMessenger, "FlutterScanApi.onPreScan", null, callback)

    fun onScan(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) =
        callDart(binaryMessenger, "FlutterScanApi.onScan", listOf(id, port, json), callback)

    fun onScanComplete(callback: (Result<Unit>) -> Unit) =
        callDart(binaryMessenger, "FlutterScanApi.onScanComplete", null, callback)
}

/**
 * Connection events for one device, each carrying id, port name and JSON. onReceive adds the
 * received bytes, which the tests see as a hex string such as 10047F.
 */
class FlutterConnectApi(private val binaryMessenger: BinaryMessenger) {
    fun onConnecting(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) =
        callDart(binaryMessenger, "FlutterConnectApi.onConnecting", listOf(id, port, json), callback)

    fun onConnected(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) =
        callDart(binaryMessenger, "FlutterConnectApi.onConnected", listOf(id, port, json), callback)

    fun onConnectFail(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) =
        callDart(binaryMessenger, "FlutterConnectApi.onConnectFail", listOf(id, port, json), callback)

    fun onDisconnect(id: String, port: String, json: String, callback: (Result<Unit>) -> Unit) =
        callDart(binaryMessenger, "FlutterConnectApi.onDisconnect", listOf(id, port, json), callback)

    fun onReceive(id: String, port: String, json: String, data: String, callback: (Result<Unit>) -> Unit) =
        callDart(binaryMessenger, "FlutterConnectApi.onReceive", listOf(id, port, json, data), callback)
}
