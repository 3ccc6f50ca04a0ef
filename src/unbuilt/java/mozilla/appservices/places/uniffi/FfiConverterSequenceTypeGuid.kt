package mozilla.appservices.places.uniffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeGuid: FfiConverterRustBuffer<List<Guid>> {
    override fun read(buf: ByteBuffer): List<Guid> {
        // The count decides how many values are read next.
        val len = buf.getInt()
        return List<Guid>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<Guid>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Guid>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
