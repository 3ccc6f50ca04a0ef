/*
 * Reads and writes an AttachedClient as eight fields in a fixed order: mostly optional strings,
 * longs and a string list, plus a device type from the sync15 converter and a current-session
 * flag. Each field goes through its own converter, and allocationSize adds up those converters'
 * sizes.
 */
package mozilla.appservices.fxaclient

import java.nio.ByteBuffer
import mozilla.appservices.sync15.FfiConverterTypeDeviceType

internal object FfiConverterTypeAttachedClient: FfiConverterRustBuffer<AttachedClient> {
    override fun read(buf: ByteBuffer): AttachedClient {
        return AttachedClient(
            clientId = FfiConverterOptionalString.read(buf),
            deviceId = FfiConverterOptionalString.read(buf),
            deviceType = FfiConverterTypeDeviceType.read(buf),
            isCurrentSession = FfiConverterBoolean.read(buf),
            name = FfiConverterOptionalString.read(buf),
            createdTime = FfiConverterOptionalLong.read(buf),
            lastAccessTime = FfiConverterOptionalLong.read(buf),
            scope = FfiConverterOptionalSequenceString.read(buf),
        )
    }

    /**
     * Sums each field converter's size in the same order that write emits the fields.
     */
    override fun allocationSize(value: AttachedClient): ULong = (
            FfiConverterOptionalString.allocationSize(value.clientId)
            + FfiConverterOptionalString.allocationSize(value.deviceId)
            + FfiConverterTypeDeviceType.allocationSize(value.deviceType)
            + FfiConverterBoolean.allocationSize(value.isCurrentSession)
            + FfiConverterOptionalString.allocationSize(value.name)
            + FfiConverterOptionalLong.allocationSize(value.createdTime)
            + FfiConverterOptionalLong.allocationSize(value.lastAccessTime)
            + FfiConverterOptionalSequenceString.allocationSize(value.scope)
    )

    /**
     * Writes follow read's field order exactly, since only position tells fields apart in the
     * buffer; reordering them would make read assign bytes to the wrong fields.
     */
    override fun write(value: AttachedClient, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.clientId, buf)
        FfiConverterOptionalString.write(value.deviceId, buf)
        // The deviceType layout is set by the converter in the mozilla.appservices.sync15 package,
        // not by this file.
        FfiConverterTypeDeviceType.write(value.deviceType, buf)
        FfiConverterBoolean.write(value.isCurrentSession, buf)
        FfiConverterOptionalString.write(value.name, buf)
        FfiConverterOptionalLong.write(value.createdTime, buf)
        FfiConverterOptionalLong.write(value.lastAccessTime, buf)
        FfiConverterOptionalSequenceString.write(value.scope, buf)
    }
}
