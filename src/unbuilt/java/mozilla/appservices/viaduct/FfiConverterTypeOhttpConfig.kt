/*
 * Reads and writes an OhttpConfig as two consecutive length-prefixed UTF-8 strings, relayUrl then
 * gatewayHost, so read must consume them in the order write emits them.
 */
package mozilla.appservices.viaduct

import java.nio.ByteBuffer

object FfiConverterTypeOhttpConfig: FfiConverterRustBuffer<OhttpConfig> {
    override fun read(buf: ByteBuffer): OhttpConfig {
        return OhttpConfig(
            relayUrl = FfiConverterString.read(buf),
            gatewayHost = FfiConverterString.read(buf),
        )
    }

    /**
     * For relayUrl "ab" and an empty gatewayHost this reserves (4 + 6) + (4 + 0) = 14 bytes.
     */
    override fun allocationSize(value: OhttpConfig) = (
        FfiConverterString.allocationSize(value.relayUrl) +
        FfiConverterString.allocationSize(value.gatewayHost)
    )

    override fun write(value: OhttpConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.relayUrl, buf)
        FfiConverterString.write(value.gatewayHost, buf)
    }
}
