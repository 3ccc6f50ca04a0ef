/*
 * Persists browser preferences in a private SharedPreferences file. Each property reads its key
 * straight from storage on every access, with a built-in default when the key is absent, and each
 * setter writes back through the core-ktx `edit` block. The companion's engine list is the only
 * source of valid search engine ids: the stored id selects an entry, and the first entry is both
 * the default and the fallback.
 */
package online.torravo.mobile

import android.content.Context
import androidx.core.content.edit

/** Plain preferences wrapper. */
class Settings(context: Context) {

    /**
     * Every property below shares this one file, so each key must stay unique across them.
     */
    private val prefs = context.getSharedPreferences("bork", Context.MODE_PRIVATE)

    /**
     * The setter stores any string unchecked, so this getter can return an id that matches no
     * engine; `searchEngine` handles that case.
     */
    var searchEngineId: String
        get() = prefs.getString("search", ENGINES.first().id) ?: ENGINES.first().id
        set(value) = prefs.edit { putString("search", value) }

    /**
     * Looks the stored id up in `ENGINES`, for example a stored "yahoo" matches nothing and yields
     * the "ddg" entry, so the result is always an element of the list.
     */
    val searchEngine: SearchEngine get() = ENGINES.firstOrNull { it.id == searchEngineId } ?: ENGINES.first()

    var javascript: Boolean
        get() = prefs.getBoolean("javascript", true)
        set(value) = prefs.edit { putBoolean("javascript", value) }

    var remoteDebugging: Boolean
        get() = prefs.getBoolean("remoteDebugging", false)
        set(value) = prefs.edit { putBoolean("remoteDebugging", value) }

    /** Allow pinch-zoom even on sites that disable it. */
    var forceZoom: Boolean
        get() = prefs.getBoolean("forceZoom", true)
        set(value) = prefs.edit { putBoolean("forceZoom", value) }

    /** Request the desktop version of a site in new tabs. */
    var desktopByDefault: Boolean
        get() = prefs.getBoolean("desktopByDefault", false)
        set(value) = prefs.edit { putBoolean("desktopByDefault", value) }

    /** Address bar at the bottom. */
    var toolbarAtBottom: Boolean
        get() = prefs.getBoolean("toolbarAtBottom", false)
        set(value) = prefs.edit { putBoolean("toolbarAtBottom", value) }

    /** Reopen the tabs that were open before. Private tabs never are. */
    var restoreTabs: Boolean
        get() = prefs.getBoolean("restoreTabs", true)
        set(value) = prefs.edit { putBoolean("restoreTabs", value) }

    var zen: Boolean
        get() = prefs.getBoolean("zen", false)
        set(value) = prefs.edit { putBoolean("zen", value) }

    /**
     * Reads 0 when no value has ever been written.
     */
    var addonsInstalledVersion: Int
        get() = prefs.getInt("addonsInstalledVersion", 0)
        set(value) = prefs.edit { putInt("addonsInstalledVersion", value) }

    /**
     * Reads false until something sets it.
     */
    var seeded: Boolean
        get() = prefs.getBoolean("seeded", false)
        set(value) = prefs.edit { putBoolean("seeded", value) }

    companion object {
        /**
         * Order matters: the first entry is the default and fallback engine. Each URL template
         * holds one `%s` placeholder.
         */
        val ENGINES = listOf(
            SearchEngine("ddg", "DuckDuckGo", "https://duckduckgo.com/?q=%s"),
            SearchEngine("startpage", "Startpage", "https://www.startpage.com/do/search?q=%s"),
            SearchEngine("brave", "Brave Search", "https://search.brave.com/search?q=%s"),
            SearchEngine("google", "Google", "https://www.google.com/search?q=%s"),
            SearchEngine("bing", "Bing", "https://www.bing.com/search?q=%s"),
            SearchEngine("kagi", "Kagi", "https://kagi.com/search?q=%s"),
        )
    }
}
