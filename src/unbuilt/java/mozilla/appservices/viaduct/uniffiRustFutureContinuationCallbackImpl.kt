/*
 * Resumes a suspended Kotlin continuation with the poll result byte from Rust; remove makes each
 * handle usable once, and an unknown handle makes !! throw.
 */
package mozilla.appservices.viaduct

import com.sun.jna.Pointer
import kotlin.coroutines.resume

object uniffiRustFutureContinuationCallbackImpl : UniffiCallbackFunction {
    override fun callback(
        uniffiFfiBuffer: Pointer
    ) {
        val cursor = UniffiBufferCursor(uniffiFfiBuffer)
        val uniffiContinuationHandle = UniffiFfiSerializerLong.read(cursor)
        val uniffiPollResult = UniffiFfiSerializerByte.read(cursor)
        val continuation = uniffiContinuationHandleMap.remove(uniffiContinuationHandle)!!
        continuation.resume(uniffiPollResult)
    }
}
