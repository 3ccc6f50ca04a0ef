/*
 * Exposes a Kotlin Backend to Rust as a vtable of three callbacks: free a handle, clone a handle,
 * and send a request. register writes them into native memory and hands that memory to the
 * library. Rust then calls each one with a pointer to an argument buffer. Backend objects are
 * reached only through handles in FfiConverterTypeBackend.handleMap. Results go back to Rust
 * either in that same buffer or through a bound completion callback.
 */
package mozilla.appservices.viaduct

import com.sun.jna.Memory
import com.sun.jna.Pointer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object uniffiCallbackInterfaceBackend {
    object uniffiFree: UniffiCallbackFunction {
        override fun callback(
            uniffiFfiBuffer: Pointer
        ) {
            val cursor = UniffiBufferCursor(uniffiFfiBuffer)
            val uniffiHandle = UniffiFfiSerializerHandle.read(cursor)
            // Removing the entry ends this handle; any later use of it will not find the Backend.
            FfiConverterTypeBackend.handleMap.remove(uniffiHandle)
        }
    }
    object uniffiClone: UniffiCallbackFunction {
        override fun callback(
            uniffiFfiBuffer: Pointer
        ) {
            val cursor = UniffiBufferCursor(uniffiFfiBuffer)
            val uniffiHandle = UniffiFfiSerializerHandle.read(cursor)
            val result = FfiConverterTypeBackend.handleMap.clone(uniffiHandle)
            // A fresh cursor starts again at the buffer's start, so the new handle overwrites the
            // input handle, and Rust reads it from there.
            val cursor2 = UniffiBufferCursor(uniffiFfiBuffer)
            UniffiFfiSerializerHandle.write(cursor2, result)
        }
    }
    object sendRequest: UniffiCallbackFunction {
        override fun callback(
            uniffiFfiBuffer: Pointer
        ) {
            val cursor = UniffiBufferCursor(uniffiFfiBuffer)
            val uniffiHandle = UniffiFfiSerializerHandle.read(cursor)
            // Arguments come in a fixed order: handle, serialized Request, serialized
            // ClientSettings, then the completion callback.
            val uniffiMethodCallBuffer = UniffiFfiSerializerRustBuffer.read(cursor)
            val clientSettingsBuffer = UniffiFfiSerializerRustBuffer.read(cursor)
            val callback = UniffiFfiSerializerBoundCallback.read(cursor)
            val uniffiObj = FfiConverterTypeBackend.handleMap.get(uniffiHandle) as Backend
            // The launch does not block, so this callback returns to Rust at once and the Response
            // arrives later through callback.callback.
            val coroutineScope = GlobalScope
            val coroutineHandle = coroutineScope.launch {
                // Room for callback.data, a call status and a RustBuffer; the error paths leave
                // the RustBuffer slot unwritten.
                val uniffiReturnBuffer = Memory(UniffiFfiSerializerHandle.size + UniffiFfiSerializerUniffiRustCallStatus.size + UniffiFfiSerializerRustBuffer.size)
                try {
                    // A ViaductException is caught first; any other Exception, even one thrown
                    // while reporting a ViaductException, reaches the outer handler.
                    try {
                        val kotlinCallbackReturnValue = uniffiObj.sendRequest(FfiConverterTypeRequest.lift(uniffiMethodCallBuffer), FfiConverterTypeClientSettings.lift(clientSettingsBuffer))
                        val cursor2 = UniffiBufferCursor(uniffiReturnBuffer)
                        UniffiFfiSerializerHandle.write(cursor2, callback.data)
                        UniffiFfiSerializerUniffiRustCallStatus.write(cursor2, UniffiRustCallStatus.default())
                        UniffiFfiSerializerRustBuffer.write(cursor2, FfiConverterTypeResponse.lower(kotlinCallbackReturnValue))
                        callback.callback.callback(uniffiReturnBuffer)
                    } catch (e: ViaductException) {
                        // Expected errors are reported to Rust with status 1
                        val cursor2 = UniffiBufferCursor(uniffiReturnBuffer)
                        UniffiFfiSerializerHandle.write(cursor2, callback.data)
                        UniffiFfiSerializerUniffiRustCallStatus.write(cursor2, UniffiRustCallStatus(1, FfiConverterTypeViaductError.lower(e)))
                        callback.callback.callback(uniffiReturnBuffer)
                    }
                } catch (e: Exception) {
                    // Unexpected errors are reported to Rust with status 2 and the stack trace
                    val cursor2 = UniffiBufferCursor(uniffiReturnBuffer)
                    UniffiFfiSerializerHandle.write(cursor2, callback.data)
                    try {
                        UniffiFfiSerializerUniffiRustCallStatus.write(cursor2, UniffiRustCallStatus(2, FfiConverterString.lower(e.stackTraceToString())))
                    } catch (e: Throwable) {
                        // If lowering the stack trace fails, a default RustBuffer still lets Rust
                        // get status 2 and its callback.
                        UniffiFfiSerializerUniffiRustCallStatus.write(cursor2, UniffiRustCallStatus(2, RustBuffer.default()))
                    }
                    callback.callback.callback(uniffiReturnBuffer)
                }
            }
            // The returned dropped-callback carries this handle, so Rust can cancel the Job; it
            // overwrites the start of the argument buffer.
            val uniffiHandle2 = uniffiForeignFutureHandleMap.insert(coroutineHandle)
            val cursor2 = UniffiBufferCursor(uniffiFfiBuffer)
            UniffiFfiSerializerForeignFutureDroppedCallback.write(cursor2, UniffiBoundCallback(
                uniffiForeignFutureDroppedCallbackImpl, uniffiHandle2
            ))
        }
    }

    internal fun register(lib: UniffiLib) {
        val cbSize = UniffiFfiSerializerCallback.size
        val uniffiFfiBufferSize = cbSize * 3
        val uniffiFfiBuffer = Memory(uniffiFfiBufferSize.toLong())
        val buffPointer: Pointer = uniffiFfiBuffer
        val builder = UniffiBufferCursor(buffPointer)
        // The write order fixes which function fills each of the three slots in the vtable.
        UniffiFfiSerializerCallback.write(builder, uniffiFree)
        UniffiFfiSerializerCallback.write(builder, uniffiClone)
        UniffiFfiSerializerCallback.write(builder, sendRequest)
        lib.uniffi_ptr_viaduct_fn_init_callback_vtable_backend(uniffiFfiBuffer)
    }
}
