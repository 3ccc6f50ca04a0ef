/*
 * Cancels a Kotlin future's coroutine when Rust drops it; the Job is removed from the handle map
 * first, even if it has already finished.
 */
package mozilla.appservices.viaduct

import com.sun.jna.Pointer
import kotlinx.coroutines.Job

object uniffiForeignFutureDroppedCallbackImpl : UniffiCallbackFunction {
    override fun callback(
        uniffiFfiBuffer: Pointer
    ) {
        val cursor = UniffiBufferCursor(uniffiFfiBuffer)
        val uniffiHandle = UniffiFfiSerializerHandle.read(cursor)
        val uniffiJob = uniffiForeignFutureHandleMap.remove(uniffiHandle) as Job
        if (uniffiJob.isCompleted) { return }
        uniffiJob.cancel()
    }
}
