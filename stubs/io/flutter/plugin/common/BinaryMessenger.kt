/*
 * Stand-in for the Flutter embedding's messaging (no registry here serves the embedding): the
 * messenger, the message and method channels and the standard codec, with its real binary encoding.
 */
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}

/** null, booleans, ints, longs, doubles, strings, byte arrays, lists and maps, little-endian. */
open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val value = readValue(message.order(ByteOrder.LITTLE_ENDIAN))
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // Only these types are written here. Flutter's codec also encodes BigInteger and int,
        // long, float and double arrays, which throw in this stub.
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> {
                stream.write(INT)
                writeLittleEndian(stream, (value as Number).toLong(), 4)
            }
            is Long -> {
                stream.write(LONG)
                writeLittleEndian(stream, value, 8)
            }
            is Double, is Float -> {
                stream.write(DOUBLE)
                while (stream.size() % 8 != 0) stream.write(0)
                writeLittleEndian(stream, (value as Number).toDouble().toRawBits(), 8)
            }
            is String -> writeBytes(stream, STRING, value.toByteArray(Charsets.UTF_8))
            is ByteArray -> writeBytes(stream, BYTE_ARRAY, value)
            is List<*> -> {
                stream.write(LIST)
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    /**
     * Type bytes for BigInteger and the typed arrays fall to the else branch and throw here, while
     * Flutter's codec decodes them.
     */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.int
        LONG -> buffer.long
        DOUBLE -> {
            while (buffer.position() % 8 != 0) buffer.get()
            buffer.double
        }
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTE_ARRAY -> readBytes(buffer)
        LIST -> List(readSize(buffer)) { readValue(buffer) }
        MAP -> (1..readSize(buffer)).associate { readValue(buffer) to readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeLittleEndian(stream: ByteArrayOutputStream, value: Long, bytes: Int) {
        for (i in 0 until bytes) stream.write((value ushr (8 * i)).toInt())
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        when {
            size < 254 -> stream.write(size)
            size <= 0xffff -> {
                stream.write(254)
                writeLittleEndian(stream, size.toLong(), 2)
            }
            else -> {
                stream.write(255)
                writeLittleEndian(stream, size.toLong(), 4)
            }
        }
    }

    private fun writeBytes(stream: ByteArrayOutputStream, type: Int, bytes: ByteArray) {
        stream.write(type)
        writeSize(stream, bytes.size)
        stream.write(bytes)
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val size = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> size
    }

    private fun readBytes(buffer: ByteBuffer) = ByteArray(readSize(buffer)).also { buffer.get(it) }

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT = 3
        const val LONG = 4
        const val DOUBLE = 6
        const val STRING = 7
        const val BYTE_ARRAY = 8
        const val LIST = 12
        const val MAP = 13
    }
}

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message)) { callback?.reply(codec.decodeMessage(it)) }
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        // A handler that throws reaches the sender here. Flutter's channel catches the exception,
        // logs it and replies null.
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMessage(codec.decodeMessage(message)) { answer -> reply.reply(codec.encodeMessage(answer)) }
            }
        })
    }
}

/**
 * Only the two fields exist here. Flutter's MethodCall also offers argument and hasArgument
 * lookups by key.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

/** A call is its method name and arguments in a row; a reply is 0 and the value, or 1 and the error. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // A handler that throws reaches the caller here. Flutter's channel catches it and replies
        // with an error envelope.
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val buffer = message!!.order(ByteOrder.LITTLE_ENDIAN)
                val call = MethodCall(Codec.readValue(buffer) as String, Codec.readValue(buffer))
                it.onMethodCall(call, object : Result {
                    override fun success(result: Any?) = reply.reply(encode(0, result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(encode(1, errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    /** The Dart side's call: what MethodChannel.invokeMethod does in Dart. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, encode(null, method, arguments)) { reply ->
            val buffer = reply?.order(ByteOrder.LITTLE_ENDIAN)
            when {
                buffer == null || !buffer.hasRemaining() -> callback?.notImplemented()
                // Any flag but 0 is taken as an error here. Flutter's method codec accepts only 1
                // as an error and throws on other flags.
                buffer.get().toInt() == 0 -> callback?.success(Codec.readValue(buffer))
                else -> callback?.error(
                    Codec.readValue(buffer) as String,
                    Codec.readValue(buffer) as String?,
                    Codec.readValue(buffer)
                )
            }
        }
    }

    private fun encode(envelope: Int?, vararg values: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        envelope?.let { stream.write(it) }
        values.forEach { Codec.write(stream, it) }
        return ByteBuffer.wrap(stream.toByteArray())
    }

    private object Codec : StandardMessageCodec() {
        fun write(stream: ByteArrayOutputStream, value: Any?) = writeValue(stream, value)
    }
}
