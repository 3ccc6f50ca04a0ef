package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypeMetricLabel : FfiConverterRustBuffer<MetricLabel> {
    override fun read(buf: ByteBuffer): MetricLabel {
        // Tags 1 to 5 must match the putInt values in write. The strings after a tag are read in
        // field order, v1 before v2.
        return when(buf.getInt()) {
            1 -> MetricLabel.Static(
                FfiConverterString.read(buf),
            )
            2 -> MetricLabel.Label(
                FfiConverterString.read(buf),
            )
            // KeyOnly, CategoryOnly and KeyAndCategory share the same two-string layout, so only
            // the tag tells them apart.
            3 -> MetricLabel.KeyOnly(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            4 -> MetricLabel.CategoryOnly(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            5 -> MetricLabel.KeyAndCategory(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Must equal the bytes write emits: a 4-byte tag plus each string's own size. Static and Label
     * carry one string; the other three carry two.
     */
    override fun allocationSize(value: MetricLabel): ULong =
        when(value) {
            is MetricLabel.Static -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is MetricLabel.Label -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
            is MetricLabel.KeyOnly -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                    + FfiConverterString.allocationSize(value.v2)
                )
            }
            is MetricLabel.CategoryOnly -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                    + FfiConverterString.allocationSize(value.v2)
                )
            }
            is MetricLabel.KeyAndCategory -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                    + FfiConverterString.allocationSize(value.v2)
                )
            }
        }

    override fun write(value: MetricLabel, buf: ByteBuffer) {
        // Writes the tag first, then the strings in v1, v2 order. read depends on this order, and
        // reordering would swap the fields on the way back.
        when(value) {
            is MetricLabel.Static -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is MetricLabel.Label -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is MetricLabel.KeyOnly -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                FfiConverterString.write(value.v2, buf)
                Unit
            }
            is MetricLabel.CategoryOnly -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                FfiConverterString.write(value.v2, buf)
                Unit
            }
            is MetricLabel.KeyAndCategory -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                FfiConverterString.write(value.v2, buf)
                Unit
            }
        }
    }
}
