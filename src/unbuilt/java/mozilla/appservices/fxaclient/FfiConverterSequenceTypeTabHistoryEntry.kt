/*
 * Converts a list of tab history entries to and from a byte buffer as a 4-byte Int count followed
 * by each entry in list order, with each entry's bytes handled by FfiConverterTypeTabHistoryEntry.
 */
package mozilla.appservices.fxaclient

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypeTabHistoryEntry: FfiConverterRustBuffer<List<TabHistoryEntry>> {
    override fun read(buf: ByteBuffer): List<TabHistoryEntry> {
        val len = buf.getInt()
        return List<TabHistoryEntry>(len) {
            FfiConverterTypeTabHistoryEntry.read(buf)
        }
    }

    override fun allocationSize(value: List<TabHistoryEntry>): ULong {
        // For example, two entries of 20 bytes each give 4 + 40 = 44 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTabHistoryEntry.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TabHistoryEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeTabHistoryEntry.write(it, buf)
        }
    }
}
