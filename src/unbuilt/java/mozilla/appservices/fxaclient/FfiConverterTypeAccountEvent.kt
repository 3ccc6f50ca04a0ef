/*
 * Encodes an AccountEvent as a 4-byte Int variant tag from 1 through 7, followed by that variant's
 * fields, and decodes it back. read switches on the tag to rebuild the variant, allocationSize
 * adds 4 to the sizes of the fields, and write puts the tag and then the fields. The three methods
 * must agree on tag numbers and field order, or a round trip breaks.
 */
package mozilla.appservices.fxaclient

import java.nio.ByteBuffer

internal object FfiConverterTypeAccountEvent : FfiConverterRustBuffer<AccountEvent> {
    override fun read(buf: ByteBuffer): AccountEvent {
        // The tag is read before any fields, and a tag outside 1..7 throws a RuntimeException
        // instead of producing a variant.
        return when(buf.getInt()) {
            1 -> AccountEvent.CommandReceived(
                command = FfiConverterTypeIncomingDeviceCommand.read(buf),
            )
            // Variants 2, 3, 4 and 7 have no fields, so only the tag is consumed for them.
            2 -> AccountEvent.ProfileUpdated
            3 -> AccountEvent.AccountAuthStateChanged
            4 -> AccountEvent.AccountDestroyed
            5 -> AccountEvent.DeviceConnected(
                deviceName = FfiConverterString.read(buf),
            )
            // DeviceDisconnected's two fields are read in order: the device id string, then the
            // local-device flag.
            6 -> AccountEvent.DeviceDisconnected(
                deviceId = FfiConverterString.read(buf),
                isLocalDevice = FfiConverterBoolean.read(buf),
            )
            7 -> AccountEvent.Unknown
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, DeviceConnected with a 5-character name gives 4 for the tag plus
     * FfiConverterString's 4 + 5 * 3 = 19, so 23 in total; this is an upper bound, because strings
     * reserve 3 bytes per UTF-16 unit.
     */
    override fun allocationSize(value: AccountEvent): ULong {
        return when(value) {
            is AccountEvent.CommandReceived -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterTypeIncomingDeviceCommand.allocationSize(value.command)
            )
            is AccountEvent.ProfileUpdated -> 4UL
            is AccountEvent.AccountAuthStateChanged -> 4UL
            is AccountEvent.AccountDestroyed -> 4UL
            is AccountEvent.DeviceConnected -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.deviceName)
            )
            is AccountEvent.DeviceDisconnected -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.deviceId)
                + FfiConverterBoolean.allocationSize(value.isLocalDevice)
            )
            is AccountEvent.Unknown -> 4UL
        }
    }

    override fun write(value: AccountEvent, buf: ByteBuffer) {
        // The tags written here are the same numbers that read expects, and the when covers every
        // variant that read can produce.
        when(value) {
            is AccountEvent.CommandReceived -> {
                buf.putInt(1)
                FfiConverterTypeIncomingDeviceCommand.write(value.command, buf)
                Unit
            }
            is AccountEvent.ProfileUpdated -> {
                buf.putInt(2)
                Unit
            }
            is AccountEvent.AccountAuthStateChanged -> {
                buf.putInt(3)
                Unit
            }
            is AccountEvent.AccountDestroyed -> {
                buf.putInt(4)
                Unit
            }
            is AccountEvent.DeviceConnected -> {
                buf.putInt(5)
                FfiConverterString.write(value.deviceName, buf)
                Unit
            }
            is AccountEvent.DeviceDisconnected -> {
                buf.putInt(6)
                FfiConverterString.write(value.deviceId, buf)
                FfiConverterBoolean.write(value.isLocalDevice, buf)
                Unit
            }
            is AccountEvent.Unknown -> {
                buf.putInt(7)
                Unit
            }
        }
    }
}
