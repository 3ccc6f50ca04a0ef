/*
 * Passes Backend objects across the native boundary as 64-bit handles. lower gives a BackendImpl a
 * cloned handle of its own and puts any other implementation into handleMap; lift uses the
 * handle's parity to pick the matching path.
 */
package mozilla.appservices.viaduct

import java.nio.ByteBuffer

object FfiConverterTypeBackend: FfiConverter<Backend, Long> {
    internal val handleMap = UniffiHandleMap<Backend>()

    override fun lower(value: Backend): Long {
        if (value is BackendImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): Backend {
        // Even handles are wrapped in a new BackendImpl; odd ones are removed from handleMap and
        // returned.
        return if (value % 2L == 0L) {
            BackendImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): Backend {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Backend) = 8UL

    override fun write(value: Backend, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
