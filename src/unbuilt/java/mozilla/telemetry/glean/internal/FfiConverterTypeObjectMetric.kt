/*
 * Moves an ObjectMetric across the boundary as a Long handle, directly through lower and lift, or
 * as 8 buffer bytes that write stores and read lifts back.
 */
package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypeObjectMetric: FfiConverter<ObjectMetric, Long> {
    override fun lower(value: ObjectMetric): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ObjectMetric {
        return ObjectMetric(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ObjectMetric {
        return lift(buf.getLong())
    }

    /**
     * Matches the single Long that write stores.
     */
    override fun allocationSize(value: ObjectMetric) = 8UL

    override fun write(value: ObjectMetric, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
