/*
 * Serializes a PingRequest as seven untagged fields in a fixed order and reads them back in that
 * same order: document id, path, body bytes, header map, info-sections flag, ping name and
 * uploader capabilities.
 */
package mozilla.telemetry.glean.internal

import java.nio.ByteBuffer

object FfiConverterTypePingRequest : FfiConverterRustBuffer<PingRequest> {
    override fun read(buf: ByteBuffer): PingRequest {
        // The arguments are read by position and must match the constructor's parameter order and
        // the order write uses, or every later field would be read from the wrong bytes.
        return PingRequest(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceUByte.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    /**
     * Must count every field that write emits; if one is left out, the total falls short of what
     * write puts into the buffer.
     */
    override fun allocationSize(value: PingRequest) =
        (
            FfiConverterString.allocationSize(value.documentId)
            + FfiConverterString.allocationSize(value.path)
            + FfiConverterSequenceUByte.allocationSize(value.body)
            + FfiConverterMapStringString.allocationSize(value.headers)
            + FfiConverterBoolean.allocationSize(value.bodyHasInfoSections)
            + FfiConverterString.allocationSize(value.pingName)
            + FfiConverterSequenceString.allocationSize(value.uploaderCapabilities)
        )

    override fun write(value: PingRequest, buf: ByteBuffer) {
        FfiConverterString.write(value.documentId, buf)
        FfiConverterString.write(value.path, buf)
        FfiConverterSequenceUByte.write(value.body, buf)
        FfiConverterMapStringString.write(value.headers, buf)
        FfiConverterBoolean.write(value.bodyHasInfoSections, buf)
        FfiConverterString.write(value.pingName, buf)
        FfiConverterSequenceString.write(value.uploaderCapabilities, buf)
    }
}
