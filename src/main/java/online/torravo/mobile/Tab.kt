/*
 * Holds the in-memory state of a tab and turns part of it into JSON and back. Only identity,
 * location, title, flags, parent and saved session state survive this round trip. The live
 * session, thumbnail and loading or navigation state start at their defaults after fromJson.
 */
package online.torravo.mobile

import android.graphics.Bitmap
import java.util.UUID
import org.json.JSONObject
import org.mozilla.geckoview.GeckoSession

/** Runtime state of one tab. */
class Tab(
    val id: String = UUID.randomUUID().toString(),
    var workspaceId: String,
    val private: Boolean = false,
) {
    var session: GeckoSession? = null
    var thumbnail: Bitmap? = null
    var url: String = ""
    var title: String = ""
    var home: Boolean = true
    var desktop = false
    var lastUsed: Long = System.currentTimeMillis()
    /** Serialized session state, if any. */
    var sessionState: String? = null
    var loading = false
    var progress = 100
    var secure = false
    var canGoBack = false
    var canGoForward = false
    var parentId: String? = null

    val displayTitle: String
        get() = when {
            // The home page shows "Start" when there is no url or no live session; otherwise the
            // title is used, then the url.
            home && (url.isEmpty() || session == null) -> "Start"
            title.isNotBlank() -> title
            url.isNotBlank() -> url
            else -> "Start"
        }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("workspace", workspaceId)
        put("url", url)
        put("title", title)
        put("home", home)
        put("desktop", desktop)
        put("lastUsed", lastUsed)
        // Null parent and state are left out, not written as null.
        parentId?.let { put("parent", it) }
        sessionState?.let { put("state", it) }
    }

    companion object {
        /**
         * id and workspace must be present. The optional fields fall back to defaults, and ifEmpty
         * turns missing strings back into null.
         */
        fun fromJson(o: JSONObject): Tab = Tab(o.getString("id"), o.getString("workspace")).apply {
            url = o.optString("url")
            title = o.optString("title")
            // When home is missing, it is true only for a tab without a url.
            home = o.optBoolean("home", url.isEmpty())
            desktop = o.optBoolean("desktop")
            lastUsed = o.optLong("lastUsed", System.currentTimeMillis())
            parentId = o.optString("parent").ifEmpty { null }
            sessionState = o.optString("state").ifEmpty { null }
        }
    }
}
