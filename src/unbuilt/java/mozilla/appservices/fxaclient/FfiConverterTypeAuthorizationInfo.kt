/*
 * Converts an AuthorizationInfo, whose only field is the active flag, to and from a byte buffer by
 * handing reading, sizing and writing entirely to FfiConverterBoolean.
 */
package mozilla.appservices.fxaclient

import java.nio.ByteBuffer

internal object FfiConverterTypeAuthorizationInfo: FfiConverterRustBuffer<AuthorizationInfo> {
    override fun read(buf: ByteBuffer): AuthorizationInfo {
        return AuthorizationInfo(
            active = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AuthorizationInfo): ULong = (
            FfiConverterBoolean.allocationSize(value.active)
    )

    override fun write(value: AuthorizationInfo, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.active, buf)
    }
}
