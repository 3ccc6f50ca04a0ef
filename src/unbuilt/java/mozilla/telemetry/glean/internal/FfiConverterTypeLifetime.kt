/*
 * Encodes a Lifetime as a 4-byte Int holding its ordinal plus one, and decodes it back the same
 * way.
 */
package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypeLifetime : FfiConverterRustBuffer<Lifetime> {
    override fun read(buf: ByteBuffer): Lifetime {
        return try {
            // Wire value 1 picks the first constant; 0 or any value past the last constant is
            // rethrown as RuntimeException.
            Lifetime.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: Lifetime) = 4UL

    override fun write(value: Lifetime, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
