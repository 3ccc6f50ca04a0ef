/*
 * Keeps browsing history and bookmarks in one SQLite database, each table keyed by url so a url
 * has at most one row. History rows are created or bumped by recordVisit, and only for http or
 * https urls; setTitle later fills in the title. Bookmarks hold an integer position: new ones go
 * after the current maximum, and moveBookmark renumbers all of them. suggest merges both tables,
 * with bookmarks first.
 */
package online.torravo.mobile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Persistence for Bork's own data: history and bookmarks. */
class Store(context: Context) : SQLiteOpenHelper(context, "bork.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // visits counts recorded visits and last_visit holds epoch milliseconds; title starts
        // empty until setTitle stores one.
        db.execSQL("CREATE TABLE history (url TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', visits INTEGER NOT NULL DEFAULT 0, last_visit INTEGER NOT NULL)")
        // Serves the last_visit DESC ordering used by history().
        db.execSQL("CREATE INDEX history_last ON history(last_visit)")
        db.execSQL("CREATE TABLE bookmarks (url TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', position INTEGER NOT NULL, created INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun recordVisit(url: String) {
        // Only http and https urls reach the history table.
        if (!isRecordable(url)) return
        val db = writableDatabase
        val now = System.currentTimeMillis()
        // Tries to bump an existing row first. A first visit matches nothing and inserts visits =
        // 1; a second visit then makes it 2.
        val updated = db.compileStatement("UPDATE history SET visits = visits + 1, last_visit = ? WHERE url = ?").apply {
            bindLong(1, now)
            bindString(2, url)
        }.executeUpdateDelete()
        if (updated == 0) {
            db.insert("history", null, ContentValues().apply {
                put("url", url)
                put("visits", 1)
                put("last_visit", now)
            })
        }
    }

    fun setTitle(url: String, title: String) {
        // Blank titles are skipped so a stored title is not wiped. This only updates an existing
        // row, so recordVisit must run first.
        if (!isRecordable(url) || title.isBlank()) return
        writableDatabase.update("history", ContentValues().apply { put("title", title) }, "url = ?", arrayOf(url))
    }

    /** Look up visited state for many urls at once, one query per chunk of 500. */
    fun visited(urls: Array<String>): BooleanArray {
        // Empty input returns at once without a query.
        if (urls.isEmpty()) return BooleanArray(0)
        val visited = HashSet<String>()
        // Chunking keeps the number of bound ? parameters per statement bounded: 1200 urls give
        // three queries of 500, 500 and 200.
        for (chunk in urls.toList().chunked(500)) {
            val placeholders = chunk.joinToString(",") { "?" }
            readableDatabase.rawQuery("SELECT url FROM history WHERE url IN ($placeholders)", chunk.toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) visited.add(cursor.getString(0))
            }
        }
        // The result lines up index by index with the input, so a repeated url is true at every
        // position.
        return BooleanArray(urls.size) { urls[it] in visited }
    }

    fun history(limit: Int = 500, query: String = ""): List<Site> {
        // The same pattern is bound twice, once for url and once for title; a blank query drops
        // the filter and returns the most recent rows.
        val args = if (query.isBlank()) emptyArray() else arrayOf("%$query%", "%$query%")
        val where = if (query.isBlank()) "" else "WHERE url LIKE ? OR title LIKE ?"
        return readableDatabase.rawQuery(
            "SELECT url, title, last_visit FROM history $where ORDER BY last_visit DESC LIMIT $limit",
            args
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(Site(c.getString(0), c.getString(1), c.getLong(2)))
            }
        }
    }

    fun deleteHistory(url: String) {
        writableDatabase.delete("history", "url = ?", arrayOf(url))
    }

    fun clearHistory() {
        writableDatabase.delete("history", null, null)
    }

    /** Bookmarks first (in their own order), then history ranked by popularity. */
    fun suggest(query: String, limit: Int = 8): List<Site> {
        if (query.isBlank()) return emptyList()
        val needle = "%$query%"
        // Insertion order is kept and each url appears once, so bookmark hits stay ahead of
        // history hits.
        val result = LinkedHashMap<String, Site>()
        readableDatabase.rawQuery(
            "SELECT url, title FROM bookmarks WHERE url LIKE ? OR title LIKE ? ORDER BY position LIMIT ?",
            arrayOf(needle, needle, limit.toString())
        ).use { c ->
            while (c.moveToNext()) result[c.getString(0)] = Site(c.getString(0), c.getString(1))
        }
        // History only fills the slots that are left. With limit 8 and 3 bookmark hits, up to 8
        // rows are read, but adding stops at 8 entries. putIfAbsent keeps the bookmark's title
        // when a url is in both tables.
        readableDatabase.rawQuery(
            "SELECT url, title FROM history WHERE url LIKE ? OR title LIKE ? ORDER BY visits DESC, last_visit DESC LIMIT ?",
            arrayOf(needle, needle, limit.toString())
        ).use { c ->
            while (c.moveToNext() && result.size < limit) {
                result.putIfAbsent(c.getString(0), Site(c.getString(0), c.getString(1)))
            }
        }
        return result.values.toList()
    }

    fun bookmarks(): List<Site> = readableDatabase.rawQuery(
        "SELECT url, title, created FROM bookmarks ORDER BY position, created",
        null
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(Site(c.getString(0), c.getString(1), c.getLong(2)))
        }
    }

    fun isBookmarked(url: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM bookmarks WHERE url = ?",
        arrayOf(url)
    ).use { it.moveToFirst() }

    fun addBookmark(url: String, title: String) {
        // One past the highest position, or 0 when the table is empty (COALESCE gives -1, plus 1).
        // Positions 0, 1, 2 yield 3.
        val next = readableDatabase.rawQuery("SELECT COALESCE(MAX(position), -1) + 1 FROM bookmarks", null)
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // Adding a url that is already bookmarked is ignored, so its title and position stay the
        // same.
        writableDatabase.insertWithOnConflict("bookmarks", null, ContentValues().apply {
            put("url", url)
            put("title", title)
            put("position", next)
            put("created", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun renameBookmark(url: String, title: String) {
        writableDatabase.update("bookmarks", ContentValues().apply { put("title", title) }, "url = ?", arrayOf(url))
    }

    fun removeBookmark(url: String) {
        writableDatabase.delete("bookmarks", "url = ?", arrayOf(url))
    }

    /** Move one bookmark up or down within the current order. */
    fun moveBookmark(url: String, delta: Int) {
        val all = bookmarks().toMutableList()
        val index = all.indexOfFirst { it.url == url }
        val target = index + delta
        // An unknown url, or a step past either end, leaves the order unchanged.
        if (index < 0 || target < 0 || target >= all.size) return
        // For [a, b, c], moving c by -1 gives index 2 and target 1; removing c gives [a, b], and
        // inserting it at 1 gives [a, c, b].
        all.add(target, all.removeAt(index))
        val db = writableDatabase
        // Every row is rewritten to positions 0 to n-1 in one transaction, so gaps left by
        // removals close and a failure changes nothing.
        db.beginTransaction()
        try {
            all.forEachIndexed { i, site ->
                db.update("bookmarks", ContentValues().apply { put("position", i) }, "url = ?", arrayOf(site.url))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * A case-sensitive prefix check used by recordVisit and setTitle.
         */
        fun isRecordable(url: String) = url.startsWith("http://") || url.startsWith("https://")
    }
}
