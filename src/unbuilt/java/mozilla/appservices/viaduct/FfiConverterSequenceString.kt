/*
 * Converts a list of strings to and from a byte buffer: a 4-byte count, then each string in
 * FfiConverterString's length-prefixed UTF-8 form.
 */
package mozilla.appservices.viaduct

import java.nio.ByteBuffer

object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        // For ["ab"] this reserves 4 + (4 + 2 * 3) = 14 bytes, which is an upper bound rather than
        // the exact encoded size.
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
