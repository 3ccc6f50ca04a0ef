/*
 * Moves a NumeratorMetric across the boundary as a Long handle, directly through lower and lift,
 * or as 8 buffer bytes that write stores and read lifts back.
 */
package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypeNumeratorMetric: FfiConverter<NumeratorMetric, Long> {
    override fun lower(value: NumeratorMetric): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): NumeratorMetric {
        return NumeratorMetric(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): NumeratorMetric {
        return lift(buf.getLong())
    }

    /**
     * Matches the single Long that write stores.
     */
    override fun allocationSize(value: NumeratorMetric) = 8UL

    override fun write(value: NumeratorMetric, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
