/*
 * Reads and writes an AccessTokenInfo as its four fields placed back to back: the scope and token
 * strings, an optional scoped key, then the expiry as a Long.
 */
package mozilla.appservices.fxaclient

import java.nio.ByteBuffer

internal object FfiConverterTypeAccessTokenInfo: FfiConverterRustBuffer<AccessTokenInfo> {
    override fun read(buf: ByteBuffer): AccessTokenInfo {
        return AccessTokenInfo(
            scope = FfiConverterString.read(buf),
            token = FfiConverterString.read(buf),
            key = FfiConverterOptionalTypeScopedKey.read(buf),
            expiresAt = FfiConverterLong.read(buf),
        )
    }

    override fun allocationSize(value: AccessTokenInfo): ULong = (
            FfiConverterString.allocationSize(value.scope)
            + FfiConverterString.allocationSize(value.token)
            + FfiConverterOptionalTypeScopedKey.allocationSize(value.key)
            + FfiConverterLong.allocationSize(value.expiresAt)
    )

    /**
     * The write order must match read exactly, because the buffer carries no field names or tags;
     * swapping two writes would misalign every later read.
     */
    override fun write(value: AccessTokenInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.scope, buf)
        FfiConverterString.write(value.token, buf)
        FfiConverterOptionalTypeScopedKey.write(value.key, buf)
        FfiConverterLong.write(value.expiresAt, buf)
    }
}
