/*
 * Lets native Rust code drive a Kotlin OnGleanEvents object through five callbacks plus free and
 * clone, packed into one vtable that register passes to the native library. Every callback
 * resolves the Kotlin object from FfiConverterTypeOnGleanEvents.handleMap by its handle, runs one
 * method, and reports a thrown kotlin.Exception through uniffiCallStatus instead of rethrowing it.
 * triggerUpload, cancelUploads and shutdown separate a CallbackException (code 1, serialized by
 * FfiConverterTypeCallbackError) from other exceptions (code 2 with the stack trace).
 * initializeFinished and startMetricsPingScheduler only use code 2. Only startMetricsPingScheduler
 * returns a value, written as a byte.
 */
package mozilla.telemetry.glean.internal

import com.sun.jna.Pointer
import com.sun.jna.ptr.ByteByReference

internal object uniffiCallbackInterfaceOnGleanEvents {

    /**
     * Named arguments place each callback object in its struct slot. The Method0 to Method4
     * interfaces the objects implement fix which slot each one can fill.
     */
    internal var vtable: UniffiVTableCallbackInterfaceOnGleanEvents.UniffiByValue = UniffiVTableCallbackInterfaceOnGleanEvents.UniffiByValue(
        uniffiFree = uniffiFree,
        uniffiClone = uniffiClone,
        initializeFinished = initializeFinished,
        triggerUpload = triggerUpload,
        startMetricsPingScheduler = startMetricsPingScheduler,
        cancelUploads = cancelUploads,
        shutdown = shutdown,
            )

    /**
     * Passes the stored vtable as is. Before this runs, the native library has no way to reach
     * these callbacks.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_glean_core_fn_init_callback_vtable_ongleanevents(
            vtable,
        )
    }

    internal object initializeFinished: UniffiCallbackInterfaceOnGleanEventsMethod0 {
        /**
         * uniffiOutReturn is unused because the method returns Unit. On success, uniffiCallStatus
         * is left exactly as the caller passed it.
         */
        override fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            val uniffiObj = FfiConverterTypeOnGleanEvents.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`initializeFinished`(
                )
            }
            val writeReturn = { _: Unit -> }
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
    internal object triggerUpload: UniffiCallbackInterfaceOnGleanEventsMethod1 {
        override fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            val uniffiObj = FfiConverterTypeOnGleanEvents.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`triggerUpload`(
                )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // A CallbackException is lowered by its own converter, so Rust receives a typed
                // error. Any other exception takes the generic trace path. Example: a
                // CallbackException thrown by triggerUpload yields code 1, while a
                // NullPointerException yields code 2 with its trace.
                if (e is CallbackException) {
                    // Declared errors are reported to Rust with code 1
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCallbackError.lower(e)
                } else {
                    // If building the trace throws, the fallback still lets the status code and
                    // buffer be set.
                    val trace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
    }
    internal object startMetricsPingScheduler: UniffiCallbackInterfaceOnGleanEventsMethod2 {
        /**
         * The only callback with a result. Its out parameter is a ByteByReference rather than a
         * Pointer, and writeReturn stores FfiConverterBoolean.lower of the Boolean there. Example:
         * a true result is lowered and set as the byte. If startMetricsPingScheduler throws,
         * writeReturn never runs and the byte is left unwritten.
         */
        override fun callback(uniffiHandle: Long, uniffiOutReturn: ByteByReference, uniffiCallStatus: UniffiRustCallStatus, ) {
            val uniffiObj = FfiConverterTypeOnGleanEvents.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.`startMetricsPingScheduler`() }
            val writeReturn = { value: kotlin.Boolean -> uniffiOutReturn.setValue(FfiConverterBoolean.lower(value)) }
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
    internal object cancelUploads: UniffiCallbackInterfaceOnGleanEventsMethod3 {
        override fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            val uniffiObj = FfiConverterTypeOnGleanEvents.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`cancelUploads`(
                )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Same split as triggerUpload: a CallbackException goes out as a declared error,
                // and anything else goes out as a stack trace.
                if (e is CallbackException) {
                    // Declared errors are reported to Rust with code 1
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCallbackError.lower(e)
                } else {
                    val trace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
    }
    internal object shutdown: UniffiCallbackInterfaceOnGleanEventsMethod4 {
        override fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            val uniffiObj = FfiConverterTypeOnGleanEvents.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`shutdown`(
                )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Same error split as triggerUpload and cancelUploads.
                if (e is CallbackException) {
                    // Declared errors are reported to Rust with code 1
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCallbackError.lower(e)
                } else {
                    val trace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes the entry for this handle, so later lookups of it through handleMap.get no
            // longer reach the object.
            FfiConverterTypeOnGleanEvents.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Returns the new handle that handleMap.clone gives for the same OnGleanEvents object.
            return FfiConverterTypeOnGleanEvents.handleMap.clone(handle)
        }
    }

}
