// Stand-in for GeckoView (org.mozilla.geckoview), used because no registry serves GeckoView.
package org.mozilla.geckoview

import android.os.Handler
import android.os.Looper

/** Runs [task] on the main looper's next turn, where the engine reports everything. */
internal fun post(task: () -> Unit) {
    Handler(Looper.getMainLooper()).post(task)
}

/** A one-shot result: completes once with a value or an exception; listeners run on the main looper. */
class GeckoResult<T> {
    private var done = false
    private var value: T? = null
    private var error: Throwable? = null
    private val waiting = ArrayList<() -> Unit>()

    fun complete(value: T?) = finish(value, null)

    fun completeExceptionally(e: Throwable) = finish(null, e)

    @Synchronized
    private fun finish(v: T?, e: Throwable?) {
        check(!done) { "GeckoResult already completed" }
        done = true
        value = v
        error = e
        waiting.forEach(::post)
        waiting.clear()
    }

    /** Runs [listener] on the main looper once this result is complete. */
    @Synchronized
    private fun then(listener: () -> Unit) {
        if (done) post(listener) else waiting.add(listener)
    }

    fun accept(onValue: ((T?) -> Unit)?): GeckoResult<Void> = accept(onValue, null)

    /**
     * An exception with no [onException], or one a listener throws, completes the returned result
     * exceptionally; an Error (a failed assertion, say) is thrown on the main looper.
     */
    fun accept(onValue: ((T?) -> Unit)?, onException: ((Throwable) -> Unit)?): GeckoResult<Void> {
        val out = GeckoResult<Void>()
        then {
            val e = error
            try {
                if (e == null) onValue?.invoke(value) else onException?.invoke(e)
            } catch (x: Exception) {
                return@then out.completeExceptionally(x)
            }
            if (e != null && onException == null) out.completeExceptionally(e) else out.complete(null)
        }
        return out
    }

    /** An exception here, or one thrown by [mapper], completes the mapped result exceptionally. */
    fun <U> map(mapper: (T?) -> U?): GeckoResult<U> {
        val out = GeckoResult<U>()
        then {
            val e = error
            if (e != null) out.completeExceptionally(e)
            else try {
                out.complete(mapper(value))
            } catch (x: Exception) {
                out.completeExceptionally(x)
            }
        }
        return out
    }

    companion object {
        @JvmStatic
        fun <T> fromValue(value: T?): GeckoResult<T> = GeckoResult<T>().apply { complete(value) }

        @JvmStatic
        fun <T> fromException(e: Throwable): GeckoResult<T> = GeckoResult<T>().apply { completeExceptionally(e) }
    }
}

enum class AllowOrDeny { ALLOW, DENY }
