/*
 * Encodes ClientSettings as four fields in fixed order: timeout, redirectLimit, then the optional
 * ohttpChannel and userAgent. The layout carries no field tags, so read, write and allocationSize
 * must all list the fields in the same order.
 */
package mozilla.appservices.viaduct

import java.nio.ByteBuffer

object FfiConverterTypeClientSettings: FfiConverterRustBuffer<ClientSettings> {
    override fun read(buf: ByteBuffer): ClientSettings {
        return ClientSettings(
            timeout = FfiConverterUInt.read(buf),
            redirectLimit = FfiConverterUInt.read(buf),
            ohttpChannel = FfiConverterOptionalString.read(buf),
            userAgent = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums each field's reserved size; the string parts are upper bounds, so the buffer can end up
     * larger than what write fills.
     */
    override fun allocationSize(value: ClientSettings): ULong = (
        FfiConverterUInt.allocationSize(value.timeout) +
        FfiConverterUInt.allocationSize(value.redirectLimit) +
        FfiConverterOptionalString.allocationSize(value.ohttpChannel) +
        FfiConverterOptionalString.allocationSize(value.userAgent)
    )

    override fun write(value: ClientSettings, buf: ByteBuffer) {
        FfiConverterUInt.write(value.timeout, buf)
        FfiConverterUInt.write(value.redirectLimit, buf)
        FfiConverterOptionalString.write(value.ohttpChannel, buf)
        FfiConverterOptionalString.write(value.userAgent, buf)
    }
}
