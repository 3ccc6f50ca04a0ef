/*
 * Exposes the viaduct Rust library's HTTP and OHTTP functions to Kotlin through JNA, and supplies
 * the runtime helpers those wrappers use. Every wrapper follows the same pattern: it allocates one
 * native `Memory` buffer, serializes the arguments into it, calls a `uniffi_ptr_*` entry point,
 * then reads the call status and any result back from the start of the same buffer.
 * `uniffiCheckCallStatus` turns a failed status into an exception. Async calls get a future handle
 * back and pass it to `uniffiDriveRustFutureToCompletion`, which polls, completes and frees the
 * future. That poll loop shares `uniffiContinuationHandleMap` with the continuation callback.
 */
package mozilla.appservices.viaduct

import com.sun.jna.Memory
import com.sun.jna.Pointer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal const val UNIFFI_CALL_SUCCESS: Byte = 0
internal const val UNIFFI_CALL_ERROR: Byte = 1
internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2
internal const val UNIFFI_CALLBACK_SUCCESS: Int = 0
internal const val UNIFFI_CALLBACK_ERROR: Int = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR: Int = 2
/**
 * The drive loop stops only on READY; any other poll result, such as WAKE, makes it poll again.
 */
internal const val UNIFFI_RUST_FUTURE_POLL_READY: Byte = 0
internal const val UNIFFI_RUST_FUTURE_POLL_WAKE: Byte = 1
const val IDX_CALLBACK_FREE: Int = 0

private const val UNIFFI_HANDLEMAP_INITIAL = 1L

private const val UNIFFI_HANDLEMAP_DELTA = 2L

/**
 * Turns a non-successful call status into an exception: lifted errors for
 * `isError`, [InternalException] for panics and unknown codes.
 */
internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    // The checks run in the order success, error, panic, then any other code, so only a
    // non-success status can reach the error handler's `lift`.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.errorBuf)
    } else if (status.isPanic()) {
        // When the rust code sees a panic, it tries to construct a RustBuffer
        // with the message. But if that code panics, then it just sends back
        // an empty buffer.
        if (status.errorBuf.len > 0) {
            // A non-empty error buffer on a panic holds the panic message as a lowered string.
            throw InternalException(FfiConverterString.lift(status.errorBuf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

private inline fun <T> uniffiRun(callback: () -> T): T {
    return callback()
}

/**
 * The library name can be overridden with the system property
 * `uniffi.component.<name>.libraryOverride`; otherwise the megazord is used.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // With componentName "viaduct" the key is "uniffi.component.viaduct.libraryOverride";
    // `System.getProperty` returns null when it is unset, and the name then falls back to
    // "megazord".
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "megazord"
}

internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Ask the library for the contract version its scaffolding was built with.
    val ffiBuffer = Memory(8L)
    // The library writes its version into ffiBuffer, which is read back from offset zero through a
    // new cursor.
    lib.uniffi_ptr_viaduct_uniffi_contract_version(ffiBuffer)
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    // A mismatch throws before any other entry point is used, so bindings built against another
    // contract never call into this library.
    if (30 != UniffiFfiSerializerInt.read(ffiCursor)) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

fun uniffiEnsureInitialized() {
    // The integrity-checking library is initialized before `UniffiLib`.
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

/**
 * Continuations waiting on a Rust future poll, keyed by the handle passed to Rust.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal suspend fun <T> uniffiDriveRustFutureToCompletion(
    rustFuture: Long,
    returnValuesBufSize: Long,
    readReturnBuf: (UniffiBufferCursor) -> T,
): T {
    try {
        // A do-while always polls at least once and polls again after every non-READY result.
        do {
            // Poll the future; Rust resumes the continuation with the poll result.
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                val handle = uniffiContinuationHandleMap.insert(continuation)
                val ffiBuffer = Memory(24L)
                val ffiCursor = UniffiBufferCursor(ffiBuffer)
                UniffiFfiSerializerHandle.write(ffiCursor, rustFuture)
                UniffiFfiSerializerBoundCallback.write(
                    ffiCursor,
                    UniffiBoundCallback(uniffiRustFutureContinuationCallbackImpl, handle),
                )
                UniffiLib.uniffi_ptr_viaduct_rust_future_poll(ffiBuffer)
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)

        // Complete the future and read its return values from the buffer.
        val ffiBuffer = Memory(maxOf(8L, returnValuesBufSize))
        // `rust_future_complete` must run only after a READY poll. The buffer is at least 8 bytes
        // so the handle written first fits, and large enough for the return values the call writes
        // over it.
        val ffiCursor = UniffiBufferCursor(ffiBuffer)
        UniffiFfiSerializerHandle.write(ffiCursor, rustFuture)
        UniffiLib.uniffi_ptr_viaduct_rust_future_complete(ffiBuffer)
        return readReturnBuf(UniffiBufferCursor(ffiBuffer))
    } finally {
        // Running in `finally`, the free happens on success, on cancellation of the suspended
        // poll, and when `readReturnBuf` throws on an error status.
        val ffiBuffer = Memory(8L)
        val ffiCursor = UniffiBufferCursor(ffiBuffer)
        UniffiFfiSerializerHandle.write(ffiCursor, rustFuture)
        UniffiLib.uniffi_ptr_viaduct_rust_future_free(ffiBuffer)
    }
}

/**
 * Runs [block] as a coroutine and writes a dropped-callback for its job into the FFI buffer.
 */
private fun uniffiAsyncCallback(uniffiFfiBuffer: Pointer, block: suspend () -> Unit) {
    // `launch` starts the block right away; the job is inserted into the map only after it has
    // been launched.
    val job = GlobalScope.launch {
        block()
    }
    // The handle, bound with the dropped-callback implementation, is written at the start of the
    // caller's buffer so a later drop can find this job.
    val handle = uniffiForeignFutureHandleMap.insert(job)
    val ffiCursor = UniffiBufferCursor(uniffiFfiBuffer)
    UniffiFfiSerializerForeignFutureDroppedCallback.write(
        ffiCursor,
        UniffiBoundCallback(uniffiForeignFutureDroppedCallbackImpl, handle),
    )
}

/**
 * Jobs of foreign futures handed to Rust, keyed by handle.
 */
internal val uniffiForeignFutureHandleMap = UniffiHandleMap<Job>()

/**
 * Counts the jobs still held in `uniffiForeignFutureHandleMap`.
 */
fun uniffiForeignFutureHandleCount(): Int = uniffiForeignFutureHandleMap.size

/**
 * Runs [block] on the receiver and destroys it afterwards; errors from destroy are ignored.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R = try {
    // An exception from block still propagates after destroy runs.
    block(this)
} finally {
    try {
        // The safe call skips a null receiver, and any Throwable from destroy is swallowed even
        // when block succeeded.
        this?.destroy()
    } catch (e: Throwable) {
        // suppress
    }
}

/**
 * Prefers `java.lang.ref.Cleaner` when it is available, else falls back to the JNA cleaner.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // On runtimes without this class, `Class.forName` throws `ClassNotFoundException`, which
        // selects the JNA cleaner.
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

/**
 * The buffer first carries two lowered RustBuffers, then a RustBuffer plus a call status; `maxOf`
 * sizes it for whichever layout is larger.
 */
@Throws(ViaductException::class)
 suspend fun sendOhttpRequest(request: Request, channel: String): Response {
    // Allocate a local buffer and serialize the structured FFI arguments into it.
    val ffiBuffer = Memory(
        maxOf(
            UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerRustBuffer.size(),
            UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size(),
        ).toLong()
    )
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    // The write order must match the parameter order, request then channel.
    UniffiFfiSerializerRustBuffer.write(ffiCursor, FfiConverterTypeRequest.lower(request))
    UniffiFfiSerializerRustBuffer.write(ffiCursor, FfiConverterString.lower(channel))

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_send_ohttp_request(ffiBuffer)

    // Build the structured return type.
    val ffiReturnCursor = UniffiBufferCursor(ffiBuffer)
    // After the call, the start of the buffer holds the future handle in place of the arguments.
    val uniffiRustFuture = UniffiFfiSerializerHandle.read(ffiReturnCursor)
    // The return buffer holds the call status before the Response buffer; the status is checked
    // first, so on failure the Response is never lifted.
    return uniffiDriveRustFutureToCompletion<Response>(
        rustFuture = uniffiRustFuture,
        returnValuesBufSize = UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size(),
        readReturnBuf = { ffiBufferReturnBuf ->
            val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiBufferReturnBuf)
            uniffiCheckCallStatus(ViaductException.ErrorHandler, uniffiRustCallStatus)
            FfiConverterTypeResponse.lift(UniffiFfiSerializerRustBuffer.read(ffiBufferReturnBuf))
        }
    )
}

/**
 * The backend is lowered to a Long, and the same buffer later receives the call status, hence the
 * `maxOf` of the two sizes.
 */
fun initBackend(backend: Backend) {
    // Allocate a local buffer and serialize the structured FFI arguments into it.
    val ffiBuffer = Memory(
        maxOf(
            UniffiFfiSerializerLong.size(),
            UniffiFfiSerializerUniffiRustCallStatus.size(),
        ).toLong()
    )
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    UniffiFfiSerializerLong.write(ffiCursor, FfiConverterTypeBackend.lower(backend))

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_init_backend(ffiBuffer)

    // Unserialize the structured return type and handle errors.
    val ffiReturnCursor = UniffiBufferCursor(ffiBuffer)
    val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiReturnCursor)
    // A status that is neither success nor error, such as a panic, still raises
    // `InternalException` here.
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
}

/**
 * The call takes no arguments, so the buffer only needs room for the returned call status.
 */
fun clearOhttpChannels() {
    // Allocate a local buffer for the structured FFI return values.
    val ffiBuffer = Memory(UniffiFfiSerializerUniffiRustCallStatus.size())

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_clear_ohttp_channels(ffiBuffer)

    // Unserialize the structured return type and handle errors.
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiCursor)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
}

@Throws(ViaductException::class)
fun configureDefaultOhttpChannels() {
    // Allocate a local buffer for the structured FFI return values.
    val ffiBuffer = Memory(UniffiFfiSerializerUniffiRustCallStatus.size())

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_configure_default_ohttp_channels(ffiBuffer)

    // Unserialize the structured return type and handle errors.
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiCursor)
    // Error statuses are lifted through `ViaductException.ErrorHandler`, matching the declared
    // `@Throws`.
    uniffiCheckCallStatus(ViaductException.ErrorHandler, uniffiRustCallStatus)
}

@Throws(ViaductException::class)
fun configureOhttpChannel(channel: String, config: OhttpConfig) {
    // Allocate a local buffer and serialize the structured FFI arguments into it.
    val ffiBuffer = Memory(
        maxOf(
            UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerRustBuffer.size(),
            UniffiFfiSerializerUniffiRustCallStatus.size(),
        ).toLong()
    )
    // The channel name is written before the config, the order the entry point reads them.
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    UniffiFfiSerializerRustBuffer.write(ffiCursor, FfiConverterString.lower(channel))
    UniffiFfiSerializerRustBuffer.write(ffiCursor, FfiConverterTypeOhttpConfig.lower(config))

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_configure_ohttp_channel(ffiBuffer)

    // Unserialize the structured return type and handle errors.
    val ffiReturnCursor = UniffiBufferCursor(ffiBuffer)
    val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiReturnCursor)
    // A failed configuration surfaces as the lifted `ViaductException`.
    uniffiCheckCallStatus(ViaductException.ErrorHandler, uniffiRustCallStatus)
}

fun listOhttpChannels(): List<String> {
    // Allocate a local buffer for the structured FFI return values.
    val ffiBuffer = Memory(
        UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()
    )

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_list_ohttp_channels(ffiBuffer)

    // Unserialize the structured return type and handle errors.
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    // The status sits before the list's RustBuffer, so it is read and checked first and the cursor
    // then advances to the list.
    val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiCursor)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    // The channel names are lifted from the RustBuffer that follows the status.
    return FfiConverterSequenceString.lift(UniffiFfiSerializerRustBuffer.read(ffiCursor))
}

/**
 * Allow the Android emulator loopback address.
 */
fun allowAndroidEmulatorLoopback() {
    // Allocate a local buffer for the structured FFI return values.
    val ffiBuffer = Memory(UniffiFfiSerializerUniffiRustCallStatus.size())

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_allow_android_emulator_loopback(ffiBuffer)

    // Unserialize the structured return type and handle errors.
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    // The status is read from the start of the same buffer the call wrote to.
    val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiCursor)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
}

/**
 * Configure the default User-Agent header value used for requests.
 */
fun setGlobalDefaultUserAgent(userAgent: String) {
    // Allocate a local buffer and serialize the structured FFI arguments into it.
    val ffiBuffer = Memory(
        maxOf(
            UniffiFfiSerializerRustBuffer.size(),
            UniffiFfiSerializerUniffiRustCallStatus.size(),
        ).toLong()
    )
    val ffiCursor = UniffiBufferCursor(ffiBuffer)
    // The user agent is lowered to a RustBuffer; the status later overwrites the same buffer,
    // which is sized for the larger of the two.
    UniffiFfiSerializerRustBuffer.write(ffiCursor, FfiConverterString.lower(userAgent))

    // Invoke with the local buffer as `uniffiFfiBuffer`.
    UniffiLib.uniffi_ptr_viaduct_fn_func_set_global_default_user_agent(ffiBuffer)

    // Unserialize the structured return type and handle errors.
    val ffiReturnCursor = UniffiBufferCursor(ffiBuffer)
    val uniffiRustCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(ffiReturnCursor)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
}
