/*
 * Passes a MemoryDistributionMetric across the boundary as a Long handle, either directly through
 * lower and lift or as an 8-byte value that write puts into a buffer and read takes back out.
 */
package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypeMemoryDistributionMetric: FfiConverter<MemoryDistributionMetric, Long> {
    override fun lower(value: MemoryDistributionMetric): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): MemoryDistributionMetric {
        return MemoryDistributionMetric(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): MemoryDistributionMetric {
        return lift(buf.getLong())
    }

    /**
     * Matches the single Long that write stores.
     */
    override fun allocationSize(value: MemoryDistributionMetric) = 8UL

    override fun write(value: MemoryDistributionMetric, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
