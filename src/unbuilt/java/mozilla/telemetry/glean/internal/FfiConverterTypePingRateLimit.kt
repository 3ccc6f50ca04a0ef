/*
 * Serializes a PingRateLimit as its two fields in a fixed order, secondsPerInterval as a ULong and
 * then pingsPerInterval as a UInt, with no tags between them.
 */
package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypePingRateLimit : FfiConverterRustBuffer<PingRateLimit> {
    override fun read(buf: ByteBuffer): PingRateLimit {
        // The arguments are read by position, so this order must stay the same as the one write
        // uses.
        return PingRateLimit(
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * The size is the sum of both fields' encoded sizes.
     */
    override fun allocationSize(value: PingRateLimit) =
        (
            FfiConverterULong.allocationSize(value.secondsPerInterval)
            + FfiConverterUInt.allocationSize(value.pingsPerInterval)
        )

    override fun write(value: PingRateLimit, buf: ByteBuffer) {
        FfiConverterULong.write(value.secondsPerInterval, buf)
        FfiConverterUInt.write(value.pingsPerInterval, buf)
    }
}
