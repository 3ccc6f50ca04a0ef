/*
 * Lets native Rust code call a Kotlin GleanEventListener: register hands the native library a
 * vtable of three callback objects, and each callback finds the Kotlin object by the handle Rust
 * passes in. Handles are kept in FfiConverterTypeGleanEventListener.handleMap, which the free and
 * clone callbacks remove from and copy within.
 */
package mozilla.telemetry.glean.internal

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceGleanEventListener {

    /**
     * Kept as a field, so the struct passed to native code stays referenced from Kotlin after
     * register returns.
     */
    internal var vtable: UniffiVTableCallbackInterfaceGleanEventListener.UniffiByValue = UniffiVTableCallbackInterfaceGleanEventListener.UniffiByValue(
        uniffiFree = uniffiFree,
        uniffiClone = uniffiClone,
        onEventRecorded = onEventRecorded,
            )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_glean_core_fn_init_callback_vtable_gleaneventlistener(
            vtable,
        )
    }

    internal object onEventRecorded: UniffiCallbackInterfaceGleanEventListenerMethod0 {
        override fun callback(uniffiHandle: Long, id: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            // id arrives as a RustBuffer and is lifted to a String before the listener runs. The
            // result is Unit, so writeReturn leaves uniffiOutReturn unwritten.
            val uniffiObj = FfiConverterTypeGleanEventListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`onEventRecorded`(
                    FfiConverterString.lift(id),
                )
            }
            val writeReturn = { _: Unit -> }
            // Only kotlin.Exception is caught; other Throwables propagate out of the callback.
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Unexpected errors are reported to Rust with code 2 and the stack trace
                val trace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes this handle's entry, so that handle no longer resolves through
            // handleMap.get.
            FfiConverterTypeGleanEventListener.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Returns whatever new handle handleMap.clone issues for the same entry.
            return FfiConverterTypeGleanEventListener.handleMap.clone(handle)
        }
    }

}
