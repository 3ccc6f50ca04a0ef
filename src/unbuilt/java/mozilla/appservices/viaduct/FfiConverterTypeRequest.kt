/*
 * Converts a Request to and from a byte buffer as method, url, headers and an optional body, in
 * that fixed order. Each field goes through its own converter, and allocationSize sums the sizes
 * those converters reserve.
 */
package mozilla.appservices.viaduct

import java.nio.ByteBuffer

object FfiConverterTypeRequest: FfiConverterRustBuffer<Request> {
    /**
     * The argument order here fixes the read order; moving a field would misalign every later
     * field.
     */
    override fun read(buf: ByteBuffer): Request {
        return Request(
            method = FfiConverterTypeMethod.read(buf),
            url = FfiConverterString.read(buf),
            headers = FfiConverterMapStringString.read(buf),
            body = FfiConverterOptionalByteArray.read(buf),
        )
    }

    override fun allocationSize(value: Request) = (
        FfiConverterTypeMethod.allocationSize(value.method) +
        FfiConverterString.allocationSize(value.url) +
        FfiConverterMapStringString.allocationSize(value.headers) +
        FfiConverterOptionalByteArray.allocationSize(value.body)
    )

    override fun write(value: Request, buf: ByteBuffer) {
        FfiConverterTypeMethod.write(value.method, buf)
        FfiConverterString.write(value.url, buf)
        FfiConverterMapStringString.write(value.headers, buf)
        FfiConverterOptionalByteArray.write(value.body, buf)
    }
}
