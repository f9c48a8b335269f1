/*
 * Serializes values to and from a tagged binary format: each value is a one-byte type code
 * followed by its payload, and lists and maps nest recursively. Multi-byte numbers are
 * little-endian. Doubles and numeric arrays are zero-padded so their data starts at an offset that
 * is a multiple of the element size. Counts and lengths use a compact size prefix. decodeMessage
 * reads exactly one value and rejects any bytes left over.
 */
package pathprovider

import messagechannel.MessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Flutter's standard binary message format, little-endian. Subclasses add types from 128 up.
open class StandardMessageCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        // A null message encodes to a null buffer rather than the one-byte null code, and a null
        // buffer decodes back to null.
        if (message == null) return null
        return ByteBuffer.wrap(ByteArrayOutputStream().also { writeValue(it, message) }.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        // Changes the caller's buffer order and advances its position; alignment is measured from
        // buffer position 0, just as the writer measures from the stream start.
        message.order(ByteOrder.LITTLE_ENDIAN)
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(0)
            // Booleans are matched by value before any type checks, so true and false take codes 1
            // and 2 with no payload.
            true -> stream.write(1)
            false -> stream.write(2)
            is Int, is Short, is Byte -> { stream.write(3); writeBytes(stream, (value as Number).toLong(), 4) }
            is Long -> { stream.write(4); writeBytes(stream, value, 8) }
            is Float, is Double -> {
                // Padding follows the type byte: at stream size 1, seven zeros are written so the
                // eight value bytes start at offset 8.
                stream.write(6); writeAlignment(stream, 8)
                writeBytes(stream, java.lang.Double.doubleToLongBits((value as Number).toDouble()), 8)
            }
            is CharSequence -> { stream.write(7); writeBytes(stream, value.toString().toByteArray()) }
            is ByteArray -> { stream.write(8); writeBytes(stream, value) }
            is IntArray -> { stream.write(9); writeSize(stream, value.size); writeAlignment(stream, 4); value.forEach { writeBytes(stream, it.toLong(), 4) } }
            is LongArray -> { stream.write(10); writeSize(stream, value.size); writeAlignment(stream, 8); value.forEach { writeBytes(stream, it, 8) } }
            is DoubleArray -> {
                // The count is written before the padding, so the amount of padding depends on how
                // long the size prefix is.
                stream.write(11); writeSize(stream, value.size); writeAlignment(stream, 8)
                value.forEach { writeBytes(stream, java.lang.Double.doubleToLongBits(it), 8) }
            }
            is List<*> -> { stream.write(12); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Map<*, *> -> {
                stream.write(13); writeSize(stream, value.size)
                // Keys and values alternate, each carrying its own type code.
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            is FloatArray -> {
                stream.write(14); writeSize(stream, value.size); writeAlignment(stream, 4)
                // Floats are written as their raw 4-byte IEEE bits, aligned to 4.
                value.forEach { writeBytes(stream, it.toRawBits().toLong(), 4) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    fun readValue(buffer: ByteBuffer): Any? {
        // An exhausted buffer fails with IllegalArgumentException before a type byte is read.
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        0 -> null
        1 -> true
        2 -> false
        // Code 3 yields an Int, so Short and Byte values come back widened to Int.
        3 -> buffer.int
        4 -> buffer.long
        // Floats and doubles share code 6, so both come back as Double.
        6 -> { readAlignment(buffer, 8); buffer.double }
        // Strings are decoded as UTF-8, matching toByteArray on write.
        7 -> String(readBytes(buffer))
        8 -> readBytes(buffer)
        9 -> { val n = readSize(buffer); readAlignment(buffer, 4); IntArray(n) { buffer.int } }
        10 -> { val n = readSize(buffer); readAlignment(buffer, 8); LongArray(n) { buffer.long } }
        11 -> { val n = readSize(buffer); readAlignment(buffer, 8); DoubleArray(n) { buffer.double } }
        // Lists come back as ArrayList and maps as HashMap, whatever types were written.
        12 -> { val n = readSize(buffer); java.util.ArrayList<Any?>(n).apply { repeat(n) { add(readValue(buffer)) } } }
        // Map order is not kept, and a later duplicate key replaces an earlier one.
        13 -> { val n = readSize(buffer); java.util.HashMap<Any?, Any?>().apply { repeat(n) { put(readValue(buffer), readValue(buffer)) } } }
        14 -> { val n = readSize(buffer); readAlignment(buffer, 4); FloatArray(n) { buffer.float } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        when {
            // Below 254 a size takes one byte; up to 65535 it takes a 254 marker plus 2 bytes;
            // anything larger takes 255 plus 4 bytes. For example, 300 is written as 254, 44, 1.
            size < 254 -> stream.write(size)
            size <= 0xffff -> { stream.write(254); writeBytes(stream, size.toLong(), 2) }
            else -> { stream.write(255); writeBytes(stream, size.toLong(), 4) }
        }
    }

    /**
     * The first byte and the 254 short are read unsigned, so 0xFFFF gives 65535, not -1.
     */
    fun readSize(buffer: ByteBuffer): Int = when (val b = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> b
    }

    fun writeAlignment(stream: ByteArrayOutputStream, alignment: Int) {
        // Offsets count from the start of the stream, which is the start of the message.
        while (stream.size() % alignment != 0) stream.write(0)
    }

    fun readAlignment(buffer: ByteBuffer, alignment: Int) {
        val mod = buffer.position() % alignment
        // For example, position 3 with alignment 8 skips 5 bytes to reach position 8.
        if (mod != 0) buffer.position(buffer.position() + alignment - mod)
    }

    private fun writeBytes(stream: ByteArrayOutputStream, value: Long, count: Int) {
        // Emits the low count bytes, least significant first; higher bits are dropped.
        for (i in 0 until count) stream.write((value shr (8 * i)).toInt())
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
        // Byte arrays and strings get the compact size prefix and no alignment.
        writeSize(stream, bytes.size)
        stream.write(bytes)
    }

    private fun readBytes(buffer: ByteBuffer) = ByteArray(readSize(buffer)).also { buffer.get(it) }

    companion object {
        /**
         * Shared instance; the codec keeps no state between calls.
         */
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
