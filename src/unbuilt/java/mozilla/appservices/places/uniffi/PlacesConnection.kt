/*
 * Wraps a native Places connection, identified by a Long handle, and exposes each of its
 * operations as a Kotlin method that passes arguments and results through a native buffer to a
 * matching foreign function. Two pieces of shared state control its lifetime. callCounter starts
 * at 1 and is raised for the length of every call by preventHandleFree. wasDestroyed lets destroy
 * remove that starting count only once. Whichever decrement brings the counter to zero runs the
 * registered cleanable, whose action frees the native object. Each operation writes the connection
 * and its arguments into one buffer; the foreign function overwrites that buffer with a call
 * status and any return value, and the status is checked before the value is lifted.
 */
package mozilla.appservices.places.uniffi

import com.sun.jna.Memory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements AutoCloseable as well as Disposable, so a Kotlin use block, close or destroy all lead
 * to the same single release of the initial count. Every interface method below runs inside
 * preventHandleFree, so none of them can start once the count has reached zero.
 */
class PlacesConnection : Disposable, AutoCloseable, PlacesConnectionInterface {
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Only this constructor registers a clean action. The action receives the handle value
        // rather than this object, so the registration does not hold a reference back to the
        // connection through its action.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks an object with no native side. uniffiCloneHandle rejects it,
        // UniffiCleanAction skips it, and the null cleanable makes each cleanable?.clean() call do
        // nothing. The counter still starts at 1, so preventHandleFree does not itself refuse
        // calls on such an object.
        this.handle = 0L
        this.cleanable = null
    }

    /**
     * Set once, by the first destroy. Without it, a second destroy would take another count off
     * callCounter. Example: a call in flight holds the count at 2; the first destroy drops it to
     * 1, and a second would drop it to 0, freeing the native object while that call still uses it.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)

    /**
     * Holds the initial ownership count of 1 plus one for each call currently inside
     * preventHandleFree. Once it reaches zero, no increment is ever accepted again, so it reaches
     * zero at most once per object, and the clean action runs from that single decrement.
     */
    private val callCounter = AtomicLong(1)

    /**
     * @suppress
     */
    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    /**
     * Removes the initial count at most once. With no call running, the counter goes from 1 to 0
     * and the native object is freed right here. With one call running, it goes from 2 to 1, and
     * that call's own decrement in preventHandleFree later reaches 0 and does the free.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (callCounter.decrementAndGet() == 0L) {
                // Reached only by the decrement that lands on zero, so when calls are in flight
                // the free is left to the last of them. For a NoHandle object the null cleanable
                // makes this a no-op.
                cleanable?.clean()
            }
        }
    }

    /**
     * The lock covers only concurrent close calls on this instance. The single-release guarantee
     * itself comes from the compare-and-set in destroy, which also covers callers that invoke
     * destroy directly without taking this lock.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * @suppress
     *
     * Runs `block` while holding a count on the call counter, so the Rust object cannot be
     * freed while the block is running.
     */

    internal inline fun <R> preventHandleFree(block: () -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the count and raises it only if no other thread changed it in the meantime; if
            // the race is lost, the loop reads again. A plain incrementAndGet could not refuse a
            // count of zero, and would revive an object whose cleanup has already been triggered.
            val c = this.callCounter.get()
            // Zero means the final decrement has already happened and the clean action has been
            // asked to free the handle, so using the handle now would reach a freed native object.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops before the count would wrap to a negative number. After such a wrap, later
            // decrements could never land on zero, and the object would never be cleaned.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (this.callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        } while (true)
        // The finally returns the count taken above even when the block throws, including the
        // exception raised by a failed status check. Without it, one failed call would pin the
        // native object for good.
        try {
            // The block's last expression becomes the result. Each operation below ends its block
            // with either the lifted return value or, for Unit methods, the status check.
            return block()
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this is the decrement that reaches
                // zero, so the native free happens on the calling thread after the foreign call
                // has finished.
                cleanable?.clean()
            }
        }
    }

    /**
     * @suppress
     *
     * Clones the underlying Rust handle so it can be passed across the FFI.
     * Fails for objects that were created without a handle.
     */

    fun uniffiCloneHandle(): Long {
        // Zero is what the NoHandle constructor stores, so there is no native object to clone.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        } else {
            // The same eight-byte buffer carries the current handle in and the cloned handle out.
            // The foreign clone function receives the buffer holding this handle and its result is
            // then read from the same bytes, which is why a second cursor starts again at offset
            // zero to read it.
            val ref = Memory(8)
            val cursor = UniffiBufferCursor(ref)
            UniffiFfiSerializerHandle.write(cursor, handle)
            UniffiLib.uniffi_ptr_places_fn_clone_placesconnection(ref)
            val bufCursor = UniffiBufferCursor(ref)
            // The handle field and callCounter of this object are left unchanged by the clone;
            // only the value read back from the buffer is returned.
            return UniffiFfiSerializerHandle.read(bufCursor)
        }
    }

    /**
     * Zero for objects built with the NoHandle constructor; otherwise the value given at
     * construction. It is never reassigned afterwards.
     */
    protected val handle: Long
    /**
     * Null exactly when no clean action was registered. Every release path calls it through ?., so
     * a null here turns release into a no-op.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    /**
     * @suppress
     */
    companion object

    /**
     * A nested class, which in Kotlin holds no reference to an outer instance. The action
     * therefore captures only the Long handle and does not keep the connection reachable from the
     * cleaner registration.
     */
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // The guard makes a zero handle do nothing, matching the meaning of 0 in the NoHandle
            // constructor, even if a zero handle were registered through the other constructor.
            if (handle == 0L) {
                return
            }
            // Hands the handle to the native free function through an eight-byte buffer, the same
            // in-place convention uniffiCloneHandle uses; nothing is read back afterwards.
            val ref = Memory(8)
            val cursor = UniffiBufferCursor(ref)
            UniffiFfiSerializerHandle.write(cursor, handle)
            UniffiLib.uniffi_ptr_places_fn_free_placesconnection(ref)
        }
    }

    /**
     * Follows the pattern every operation here shares: inside preventHandleFree it allocates one
     * native buffer, writes the connection and then each argument in parameter order, calls the
     * foreign function on that buffer, and reads the status back from offset zero. Here the
     * connection, searchString and url go in, and Unit comes back, so the output side of the size
     * is the status alone.
     */
    @Throws(PlacesApiException::class)
    override fun `acceptResult`(`searchString`: kotlin.String, `url`: kotlin.String): Unit =
        preventHandleFree {
        // Input and output share the same bytes, so maxOf sizes the buffer for the larger layout:
        // the arguments written in, or the status plus return value written back.
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            // Every call here writes the lowered connection into the leading slot, with the
            // arguments following in parameter order. Positions are fixed only by this sequence of
            // cursor writes, so reordering them would make the foreign side read each later field
            // from the wrong bytes.
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`searchString`)
                )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`url`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_accept_result(buffer)
        // A fresh cursor starts again at offset zero, because the foreign call has written its
        // status over the argument bytes.
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        // The status goes to uniffiCheckCallStatus with PlacesApiException.ErrorHandler, matching
        // the @Throws declaration. For a Unit method nothing else is read after it.
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * Sends one VisitObservation, lowered by its own converter into a RustBuffer after the
     * connection. Only the status comes back, so the buffer size is the larger of Long plus
     * RustBuffer and the status size.
     */
    @Throws(PlacesApiException::class)
    override fun `applyObservation`(`visit`: VisitObservation): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypeVisitObservation.lower(`visit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_apply_observation(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * The whole folderGuids list travels as one RustBuffer built by the Guid sequence converter,
     * so the input layout has the same size for any list length, including an empty one. The count
     * comes back in an Int-sized slot after the status.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksCountBookmarksInTrees`(`folderGuids`: List<Guid>): kotlin.UInt =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerInt.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterSequenceTypeGuid.lower(`folderGuids`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_count_bookmarks_in_trees(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        // Read only after the status check has passed. The cursor has already moved past the
        // status, so this read takes the slot that follows it, and FfiConverterUInt turns those
        // Int bits into the unsigned result.
        FfiConverterUInt.lift(
            UniffiFfiSerializerInt.read(resultCursor)
            )

        }

    /**
     * Although id is a Guid, it is lowered with FfiConverterString into a RustBuffer. The Boolean
     * result crosses as one Byte after the status, and FfiConverterBoolean lifts it back.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksDelete`(`id`: Guid): kotlin.Boolean =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerByte.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`id`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_delete(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterBoolean.lift(
            UniffiFfiSerializerByte.read(resultCursor)
            )

        }

    /**
     * Only the connection goes in, so the input side is a single Long and the output side is the
     * status; maxOf picks whichever of those two sizes is larger.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksDeleteEverything`(): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_delete_everything(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * url goes in as a string RustBuffer. The BookmarkItem list comes back as one RustBuffer after
     * the status, so the buffer size does not depend on how many items match.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksGetAllWithUrl`(`url`: kotlin.String): List<BookmarkItem> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`url`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_get_all_with_url(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeBookmarkItem.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * Writes three inputs: the connection, guid as a string RustBuffer, and then
     * getDirectChildren. The nullable result arrives in a RustBuffer, and the optional converter
     * produces either null or a BookmarkItem from it.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksGetByGuid`(`guid`: Guid, `getDirectChildren`: kotlin.Boolean): BookmarkItem? =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerByte.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`guid`)
                )
            // The Boolean flag is lowered to a single Byte, which is also the size counted for it
            // in the input sum above. The serializer used for this write and the size term must
            // stay in step, or the buffer could be too small.
            UniffiFfiSerializerByte.write(
                bufferCursor,
                FfiConverterBoolean.lower(`getDirectChildren`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_get_by_guid(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterOptionalTypeBookmarkItem.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * limit crosses as a signed Int through FfiConverterInt. This method does no range check of
     * its own, so zero or negative limits reach the foreign function unchanged.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksGetRecent`(`limit`: kotlin.Int): List<BookmarkItem> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`limit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_get_recent(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeBookmarkItem.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * Has the same shape as bookmarksGetByGuid without the children flag. The connection and
     * itemGuid go in, and a nullable BookmarkItem is decoded from the RustBuffer that follows the
     * status.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksGetTree`(`itemGuid`: Guid): BookmarkItem? =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`itemGuid`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_get_tree(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterOptionalTypeBookmarkItem.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * keyword goes in as a string RustBuffer. The answer is an optional Url decoded from the
     * RustBuffer after the status, so null is one of its normal results, separate from a failure
     * reported through the status.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksGetUrlForKeyword`(`keyword`: kotlin.String): Url? =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`keyword`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_get_url_for_keyword(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterOptionalTypeUrl.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * The InsertableBookmarkItem is lowered into one RustBuffer by its own converter. The Guid
     * return value is decoded with FfiConverterString from the RustBuffer after the status.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksInsert`(`bookmark`: InsertableBookmarkItem): Guid =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypeInsertableBookmarkItem.lower(`bookmark`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_insert(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterString.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * The input layout is the connection, then query as a string RustBuffer, then limit as an Int,
     * in that order. The BookmarkItem list is decoded from one RustBuffer, as in
     * bookmarksGetAllWithUrl.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksSearch`(`query`: kotlin.String, `limit`: kotlin.Int): List<BookmarkItem> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`query`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`limit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_search(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeBookmarkItem.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * BookmarkUpdateInfo goes in as a single RustBuffer. Nothing but the status comes back, so
     * success is known only from uniffiCheckCallStatus returning normally.
     */
    @Throws(PlacesApiException::class)
    override fun `bookmarksUpdate`(`data`: BookmarkUpdateInfo): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypeBookmarkUpdateInfo.lower(`data`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_bookmarks_update(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * Shares its buffer shape with bookmarksDeleteEverything, connection only in and status only
     * out. The foreign function name is therefore the only thing that tells the two apart, and
     * calling the wrong one would still compile.
     */
    @Throws(PlacesApiException::class)
    override fun `deleteEverythingHistory`(): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_delete_everything_history(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * url goes in as a RustBuffer, followed by timestamp as a Long, so the input sum is Long,
     * RustBuffer and Long. With a Unit result, the output side is the status alone.
     */
    @Throws(PlacesApiException::class)
    override fun `deleteVisit`(`url`: kotlin.String, `timestamp`: kotlin.Long): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`url`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`timestamp`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_delete_visit(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * Three Longs go in: the connection, then start, then end. Both bounds are Longs, so swapping
     * the two writes would still compile and would hand the foreign function a reversed pair
     * without any complaint on this side.
     */
    @Throws(PlacesApiException::class)
    override fun `deleteVisitsBetween`(`start`: kotlin.Long, `end`: kotlin.Long): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`start`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`end`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_delete_visits_between(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * Sends only url, as one RustBuffer after the connection. Compare deleteVisit, which adds a
     * Long timestamp after the url and uses a different foreign function.
     */
    @Throws(PlacesApiException::class)
    override fun `deleteVisitsFor`(`url`: kotlin.String): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`url`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_delete_visits_for(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * HistoryHighlightWeights is lowered into a RustBuffer ahead of the Int limit. The result list
     * comes back in one RustBuffer and is decoded with the HistoryHighlight sequence converter.
     */
    @Throws(PlacesApiException::class)
    override fun `getHistoryHighlights`(`weights`: HistoryHighlightWeights, `limit`: kotlin.Int): List<HistoryHighlight> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypeHistoryHighlightWeights.lower(`weights`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`limit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_history_highlights(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryHighlight.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * start and end are written as two Longs after the connection, giving three Longs in. The
     * output side is a RustBuffer plus the status, and the larger of these two sums sets the
     * buffer size.
     */
    @Throws(PlacesApiException::class)
    override fun `getHistoryMetadataBetween`(`start`: kotlin.Long, `end`: kotlin.Long): List<HistoryMetadata> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`start`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`end`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_history_metadata_between(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryMetadata.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * A single Long bound goes in after the connection. The HistoryMetadata list is decoded with
     * the same sequence converter used by the other methods here that return HistoryMetadata
     * lists.
     */
    @Throws(PlacesApiException::class)
    override fun `getHistoryMetadataSince`(`since`: kotlin.Long): List<HistoryMetadata> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`since`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_history_metadata_since(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryMetadata.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * Returns at most one entry: the RustBuffer after the status is decoded by the optional
     * HistoryMetadata converter, so callers must handle a null result.
     */
    @Throws(PlacesApiException::class)
    override fun `getLatestHistoryMetadataForUrl`(`url`: kotlin.String): HistoryMetadata? =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`url`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_latest_history_metadata_for_url(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterOptionalTypeHistoryMetadata.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * limit goes in as one Int, making the input Long plus Int and the output RustBuffer plus
     * status, with the larger of the two setting the buffer size.
     */
    @Throws(PlacesApiException::class)
    override fun `getMostRecentHistoryMetadata`(`limit`: kotlin.Int): List<HistoryMetadata> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`limit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_most_recent_history_metadata(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryMetadata.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * Uses the same layout as getMostRecentHistoryMetadata and differs only in the foreign
     * function it calls. Both decode a HistoryMetadata list from the RustBuffer after the status.
     */
    @Throws(PlacesApiException::class)
    override fun `getMostRecentSearchEntriesInHistoryMetadata`(`limit`: kotlin.Int): List<HistoryMetadata> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`limit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_most_recent_search_entries_in_history_metadata(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryMetadata.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * numItems is written as an Int before thresholdOption as a RustBuffer. This is the reverse of
     * the other methods here that take both a RustBuffer and an Int, so the order of writes must
     * stay tied to this method's parameter order.
     */
    @Throws(PlacesApiException::class)
    override fun `getTopFrecentSiteInfos`(`numItems`: kotlin.Int, `thresholdOption`: FrecencyThresholdOption): List<TopFrecentSiteInfo> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`numItems`)
                )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypeFrecencyThresholdOption.lower(`thresholdOption`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_top_frecent_site_infos(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeTopFrecentSiteInfo.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * excludeTypes is sent as a plain Int. The count comes back in a Long slot right after the
     * status and is lifted by FfiConverterLong.
     */
    @Throws(PlacesApiException::class)
    override fun `getVisitCount`(`excludeTypes`: kotlin.Int): kotlin.Long =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`excludeTypes`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_visit_count(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterLong.lift(
            UniffiFfiSerializerLong.read(resultCursor)
            )

        }

    /**
     * Four inputs in this order: the connection as a Long, host as a RustBuffer, before as a Long,
     * and excludeTypes as an Int. The output is a Long plus the status, and maxOf takes whichever
     * sum is larger.
     */
    @Throws(PlacesApiException::class)
    override fun `getVisitCountForHost`(`host`: kotlin.String, `before`: kotlin.Long, `excludeTypes`: kotlin.Int): kotlin.Long =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`host`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`before`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`excludeTypes`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_visit_count_for_host(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterLong.lift(
            UniffiFfiSerializerLong.read(resultCursor)
            )

        }

    /**
     * startDate, endDate and excludeTypes go in as Long, Long and Int after the connection. The
     * HistoryVisitInfo list returns in one RustBuffer after the status.
     */
    @Throws(PlacesApiException::class)
    override fun `getVisitInfos`(`startDate`: kotlin.Long, `endDate`: kotlin.Long, `excludeTypes`: kotlin.Int): List<HistoryVisitInfo> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`startDate`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`endDate`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`excludeTypes`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_visit_infos(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryVisitInfo.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * Has the same input shape as getVisitInfos: three Longs including the connection, then an
     * Int. offset and count are both Longs, so exchanging their writes would not be caught here
     * and would only change what is requested.
     */
    @Throws(PlacesApiException::class)
    override fun `getVisitPage`(`offset`: kotlin.Long, `count`: kotlin.Long, `excludeTypes`: kotlin.Int): List<HistoryVisitInfo> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`offset`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`count`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`excludeTypes`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_visit_page(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryVisitInfo.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * Writes five values, more than any other method here: four Longs (connection, bound, offset,
     * count) and then an Int. The result is a single HistoryVisitInfosWithBound record decoded
     * from a RustBuffer, not a list.
     */
    @Throws(PlacesApiException::class)
    override fun `getVisitPageWithBound`(`bound`: kotlin.Long, `offset`: kotlin.Long, `count`: kotlin.Long, `excludeTypes`: kotlin.Int): HistoryVisitInfosWithBound =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`bound`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`offset`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`count`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`excludeTypes`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_visit_page_with_bound(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterTypeHistoryVisitInfosWithBound.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * urls go in as one RustBuffer from the String sequence converter, and a Boolean list comes
     * back in one RustBuffer. No per-element work happens in this method beyond the two
     * converters.
     */
    @Throws(PlacesApiException::class)
    override fun `getVisited`(`urls`: List<kotlin.String>): List<kotlin.Boolean> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterSequenceString.lower(`urls`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_visited(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceBoolean.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * start and end go in as Longs, then includeRemote lowered to one Byte. The Url list is
     * decoded from the RustBuffer after the status.
     */
    @Throws(PlacesApiException::class)
    override fun `getVisitedUrlsInRange`(`start`: kotlin.Long, `end`: kotlin.Long, `includeRemote`: kotlin.Boolean): List<Url> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerByte.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`start`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`end`)
                )
            UniffiFfiSerializerByte.write(
                bufferCursor,
                FfiConverterBoolean.lower(`includeRemote`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_get_visited_urls_in_range(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeUrl.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * query goes in as a string RustBuffer, and the result is an optional Url. A null return is a
     * normal result, separate from a failure, which arrives as an exception from the status check.
     */
    @Throws(PlacesApiException::class)
    override fun `matchUrl`(`query`: kotlin.String): Url? =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`query`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_match_url(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterOptionalTypeUrl.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * url is required and lowered as a String, while referrerUrl and searchTerm are nullable and
     * go through optional converters. A null still occupies its RustBuffer slot, so the input
     * layout is four fixed slots whatever the arguments hold.
     */
    @Throws(PlacesApiException::class)
    override fun `metadataDelete`(`url`: kotlin.String, `referrerUrl`: kotlin.String?, `searchTerm`: kotlin.String?): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`url`)
                )
            // referrerUrl is typed as a nullable String but lowered with the optional Url
            // converter.
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterOptionalTypeUrl.lower(`referrerUrl`)
                )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterOptionalString.lower(`searchTerm`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_metadata_delete(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * olderThan is a single Long written after the connection, and only the status comes back.
     */
    @Throws(PlacesApiException::class)
    override fun `metadataDeleteOlderThan`(`olderThan`: kotlin.Long): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`olderThan`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_metadata_delete_older_than(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * Connection only in, Unit out. This is the third method with exactly this buffer shape,
     * alongside bookmarksDeleteEverything and deleteEverythingHistory.
     */
    @Throws(PlacesApiException::class)
    override fun `metadataDeleteSearchTerms`(): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_metadata_delete_search_terms(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    override fun `newInterruptHandle`(): SqlInterruptHandle =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_new_interrupt_handle(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        // The SqlInterruptHandle is rebuilt from a Long read after the status, so nothing in this
        // class ties its release to this connection's callCounter.
        FfiConverterTypeSqlInterruptHandle.lift(
            UniffiFfiSerializerLong.read(resultCursor)
            )

        }

    /**
     * Two record arguments, each lowered into its own RustBuffer: the observation data first, then
     * the options. The result is Unit, so the output side is the status alone.
     */
    @Throws(PlacesApiException::class)
    override fun `noteHistoryMetadataObservation`(`data`: HistoryMetadataObservation, `options`: NoteHistoryMetadataObservationOptions): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypeHistoryMetadataObservation.lower(`data`)
                )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypeNoteHistoryMetadataObservationOptions.lower(`options`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_note_history_metadata_observation(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

    /**
     * dbPath goes in as a string buffer and lastSyncTimestamp as a Long. The
     * HistoryMigrationResult record is decoded from the RustBuffer after the status. The whole
     * import runs under one preventHandleFree count, so a destroy during it defers the native free
     * until it returns.
     */
    @Throws(PlacesApiException::class)
    override fun `placesHistoryImportFromIos`(`dbPath`: kotlin.String, `lastSyncTimestamp`: kotlin.Long): HistoryMigrationResult =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`dbPath`)
                )
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterLong.lower(`lastSyncTimestamp`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_places_history_import_from_ios(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterTypeHistoryMigrationResult.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * search and then limit go in, as a string RustBuffer and an Int. The SearchResult list
     * returns in one RustBuffer and is lifted only after the status check passes.
     */
    @Throws(PlacesApiException::class)
    override fun `queryAutocomplete`(`search`: kotlin.String, `limit`: kotlin.Int): List<SearchResult> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`search`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`limit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_query_autocomplete(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeSearchResult.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * Uses the same layout as queryAutocomplete but decodes a HistoryMetadata list instead of
     * SearchResult items.
     */
    @Throws(PlacesApiException::class)
    override fun `queryHistoryMetadata`(`query`: kotlin.String, `limit`: kotlin.Int): List<HistoryMetadata> =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerInt.size(),
                UniffiFfiSerializerRustBuffer.size()
                + UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterString.lower(`query`)
                )
            UniffiFfiSerializerInt.write(
                bufferCursor,
                FfiConverterInt.lower(`limit`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_query_history_metadata(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)
        FfiConverterSequenceTypeHistoryMetadata.lift(
            UniffiFfiSerializerRustBuffer.read(resultCursor)
            )

        }

    /**
     * PlacesRunMaintenanceOptions is lowered into one RustBuffer. As in every Unit method here,
     * the block ends with the status check, so normal completion of that check is the whole
     * result.
     */
    @Throws(PlacesApiException::class)
    override fun `runMaintenance`(`options`: PlacesRunMaintenanceOptions): Unit =
        preventHandleFree {
        val buffer = Memory(
            maxOf(
                UniffiFfiSerializerLong.size()
                + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()
            )
        )
        val bufferCursor = UniffiBufferCursor(buffer)
            UniffiFfiSerializerLong.write(
                bufferCursor,
                FfiConverterTypePlacesConnection.lower(this)
            )
            UniffiFfiSerializerRustBuffer.write(
                bufferCursor,
                FfiConverterTypePlacesRunMaintenanceOptions.lower(`options`)
                )
            UniffiLib.uniffi_ptr_places_fn_method_placesconnection_run_maintenance(buffer)
        val resultCursor = UniffiBufferCursor(buffer)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(resultCursor)
        uniffiCheckCallStatus(PlacesApiException.ErrorHandler, status)

        }

}
