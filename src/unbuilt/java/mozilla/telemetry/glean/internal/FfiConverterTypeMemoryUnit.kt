/*
 * Encodes a MemoryUnit as a 4-byte Int holding its ordinal plus one, and decodes it back the same
 * way.
 */
package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypeMemoryUnit : FfiConverterRustBuffer<MemoryUnit> {
    override fun read(buf: ByteBuffer): MemoryUnit {
        return try {
            // Wire value 1 picks the first constant; 0 or any value past the last constant is
            // rethrown as RuntimeException.
            MemoryUnit.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: MemoryUnit) = 4UL

    override fun write(value: MemoryUnit, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
