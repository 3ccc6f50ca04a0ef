/*
 * Exercises the history and bookmark store held by the application: recording visits, ranking
 * suggestions, batch visited lookups and bookmark ordering. Real one-second sleeps give the visits
 * distinct times, so the order of visits matters. The store is closed after each test.
 */
package online.torravo.mobile

import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = (RuntimeEnvironment.getApplication() as BorkApplication).store
    private val one = "https://one.example/"
    private val two = "https://two.example/"
    private val pin = "https://pin.example/"

    @After
    fun close() = store.close()

    @Test
    fun historyRecordsWebPagesAndSuggestRanksBookmarksFirst() {
        // None of these three non-web urls may enter history; the asserts below expect only the
        // example urls.
        listOf("about:blank", "file:///sdcard/a.html", "moz-extension://x/p.html").forEach(store::recordVisit)
        // A second apart: two gets more visits, one the latest visit.
        listOf(two, two, pin, one).forEach { SystemClock.sleep(1000); store.recordVisit(it) }
        store.addBookmark(pin, "Pin")
        // History is newest first: one was visited last, then pin, then two.
        assertEquals(listOf(one, pin, two), store.history().map { it.url })
        val suggested = store.suggest("example")
        // The bookmarked pin ranks first, then two with two visits ahead of one with a single
        // visit.
        assertEquals(listOf(pin, two, one), suggested.map { it.url })
        assertEquals("Pin", suggested.first().title)
        assertEquals(listOf(pin, two), store.suggest("example", limit = 2).map { it.url })
        assertTrue(store.suggest(" ").isEmpty())

        // Repeated urls each get their own answer, and about:blank reads false because it was
        // never stored.
        assertEquals(listOf(true, false, true, false),
            store.visited(arrayOf(two, "https://no.example/", two, "about:blank")).toList())
        // Past one chunk of 500 urls.
        val many = store.visited(Array(601) { if (it == 600) one else "https://n$it.example/" })
        // Only index 600, the one url that was actually visited, comes back true, even though it
        // lies past the first chunk.
        assertEquals(listOf(600), many.indices.filter { many[it] })
    }

    @Test
    fun moveBookmarkStopsAtTheEndsAndClosesGaps() {
        fun titles() = store.bookmarks().map { it.title }
        listOf("a", "b", "c", "d").forEach { store.addBookmark("https://$it.example/", it) }
        // Adding an existing url again keeps its place and, as the titles assert shows, its old
        // title.
        store.addBookmark("https://a.example/", "again")
        // Moving the first bookmark up, the last one down, or a url that is not bookmarked must
        // all leave the order unchanged.
        store.moveBookmark("https://a.example/", -1)
        store.moveBookmark("https://d.example/", 1)
        store.moveBookmark("https://x.example/", 1)
        assertEquals(listOf("a", "b", "c", "d"), titles())

        store.removeBookmark("https://b.example/")
        // With b removed, d moves up right behind a, so the gap that b left does not count as a
        // position.
        store.moveBookmark("https://d.example/", -1)
        assertEquals(listOf("a", "d", "c"), titles())
        store.moveBookmark("https://a.example/", 1)
        store.addBookmark("https://e.example/", "e")
        // A new bookmark goes to the end.
        assertEquals(listOf("d", "a", "c", "e"), titles())
    }
}
