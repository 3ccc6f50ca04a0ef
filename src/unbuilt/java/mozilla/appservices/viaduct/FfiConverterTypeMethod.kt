/*
 * Encodes a Method as a 4-byte integer one greater than its ordinal, so the first constant is 1.
 */
package mozilla.appservices.viaduct

import java.nio.ByteBuffer

object FfiConverterTypeMethod: FfiConverterRustBuffer<Method> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0, or a number past the last constant, fails at this index.
        Method.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Method) = 4UL

    override fun write(value: Method, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
