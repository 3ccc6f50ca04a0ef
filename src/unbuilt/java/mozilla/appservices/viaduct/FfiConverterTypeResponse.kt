/*
 * Converts a Response to and from a byte buffer in the order requestMethod, url, status, headers,
 * body. Unlike Request, the body here is not optional, and status goes through FfiConverterUShort.
 */
package mozilla.appservices.viaduct

import java.nio.ByteBuffer

public object FfiConverterTypeResponse: FfiConverterRustBuffer<Response> {
    override fun read(buf: ByteBuffer): Response {
        return Response(
            requestMethod = FfiConverterTypeMethod.read(buf),
            url = FfiConverterString.read(buf),
            status = FfiConverterUShort.read(buf),
            headers = FfiConverterMapStringString.read(buf),
            body = FfiConverterByteArray.read(buf),
        )
    }

    /**
     * Sums the sizes the fields reserve: the Method part is a fixed 4 bytes, and the url part is 4
     * plus 3 per UTF-16 unit.
     */
    override fun allocationSize(value: Response) = (
        FfiConverterTypeMethod.allocationSize(value.requestMethod) +
        FfiConverterString.allocationSize(value.url) +
        FfiConverterUShort.allocationSize(value.status) +
        FfiConverterMapStringString.allocationSize(value.headers) +
        FfiConverterByteArray.allocationSize(value.body)
    )

    /**
     * The fields must be emitted in the same order that read consumes them.
     */
    override fun write(value: Response, buf: ByteBuffer) {
        FfiConverterTypeMethod.write(value.requestMethod, buf)
        FfiConverterString.write(value.url, buf)
        FfiConverterUShort.write(value.status, buf)
        FfiConverterMapStringString.write(value.headers, buf)
        FfiConverterByteArray.write(value.body, buf)
    }
}
