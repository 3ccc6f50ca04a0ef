// Stand-in for GeckoView (org.mozilla.geckoview), used because no registry serves GeckoView.
package org.mozilla.geckoview

import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/** Per-session settings: private mode is fixed at build time, the two modes can change. */
class GeckoSessionSettings private constructor(
    val usePrivateMode: Boolean,
    var userAgentMode: Int,
    var viewportMode: Int,
) {
    class Builder {
        private var privateMode = false
        private var userAgent = USER_AGENT_MODE_MOBILE
        private var viewport = VIEWPORT_MODE_MOBILE
        fun usePrivateMode(v: Boolean) = apply { privateMode = v }
        fun userAgentMode(v: Int) = apply { userAgent = v }
        fun viewportMode(v: Int) = apply { viewport = v }
        fun build() = GeckoSessionSettings(privateMode, userAgent, viewport)
    }

    companion object {
        const val USER_AGENT_MODE_MOBILE = 0
        const val USER_AGENT_MODE_DESKTOP = 1
        const val VIEWPORT_MODE_MOBILE = 0
        const val VIEWPORT_MODE_DESKTOP = 1
    }
}

/** A response the engine does not show itself (a download), handed to the app. */
class WebResponse(
    val uri: String,
    val statusCode: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val body: InputStream? = null,
)

/**
 * One page and its navigation list. Loads fetch and render nothing: they move the list and
 * report each step to the delegates, in the engine's order, on the main looper.
 */
class GeckoSession(val settings: GeckoSessionSettings = GeckoSessionSettings.Builder().build()) {
    private var runtime: GeckoRuntime? = null
    private var urls = listOf<String>()
    private var index = -1
    /** Number of the newest load; the end of an older (or stopped) load is dropped. */
    private var load = 0
    /** Between onPageStart and onPageStop. */
    private var loading = false

    var navigationDelegate: NavigationDelegate? = null
    var progressDelegate: ProgressDelegate? = null
    var contentDelegate: ContentDelegate? = null
    var historyDelegate: HistoryDelegate? = null

    /** Stand-in only: the current page's text, as the page would have it; tests play the page by setting it. */
    var pageText = ""

    val finder = SessionFinder(this)
    val webExtensionController = SessionController()

    val isOpen get() = runtime != null

    fun open(runtime: GeckoRuntime) {
        check(!isOpen) { "session is already open" }
        this.runtime = runtime
    }

    fun close() {
        runtime = null
        loading = false
        load++
    }

    fun loadUri(uri: String) = navigate(uri) {
        urls = urls.take(index + 1) + uri
        index = urls.lastIndex
        true
    }

    fun reload() {
        navigate(urls.getOrNull(index) ?: return) { true }
    }

    fun goBack() = navigate(null) { (index > 0).also { if (it) index-- } }

    fun goForward() = navigate(null) { (index < urls.lastIndex).also { if (it) index++ } }

    fun restoreState(state: SessionState) = navigate(null) {
        urls = state.urls
        index = state.index
        true
    }

    /** Ends the load under way with onPageStop(false). */
    fun stop() {
        if (!loading) return
        loading = false
        load++
        post { if (isOpen) progressDelegate?.onPageStop(this, false) }
    }

    /** Navigations wait here for their turn, each until the one before has been answered. */
    private val pending = ArrayDeque<() -> Unit>()
    private var busy = false

    /**
     * Asks onLoadRequest about [ask] (when given), then lets [move] change the list; it returns
     * false when there is nowhere to go. A newer navigation interrupts the load of an older one.
     */
    private fun navigate(ask: String?, move: () -> Boolean) {
        pending.add {
            val answer = ask?.let { navigationDelegate?.onLoadRequest(this, NavigationDelegate.LoadRequest(it)) }
            if (answer == null) {
                next()
                start(move)
            } else {
                answer.accept({ next(); if (it != AllowOrDeny.DENY) start(move) }, { next() })
            }
        }
        if (!busy) next()
    }

    /** Takes the next waiting navigation on the main looper's next turn. */
    private fun next() {
        val step = pending.removeFirstOrNull()
        busy = step != null
        if (step != null) post { if (isOpen) step() else pending.clear().also { busy = false } }
    }

    private fun start(move: () -> Boolean) {
        if (!isOpen) return
        val previous = urls.getOrNull(index)
        if (!move()) return
        val id = ++load
        val url = urls[index]
        pageText = ""
        loading = true
        navigationDelegate?.run {
            onLocationChange(this@GeckoSession, url)
            onCanGoBack(this@GeckoSession, index > 0)
            onCanGoForward(this@GeckoSession, index < urls.lastIndex)
        }
        progressDelegate?.run {
            onPageStart(this@GeckoSession, url)
            onProgressChange(this@GeckoSession, 40)
        }
        // The page "arrives" on a later turn, so stop() can still end the load before then.
        post {
            if (id != load || !isOpen) return@post
            loading = false
            progressDelegate?.run {
                onProgressChange(this@GeckoSession, 100)
                onSecurityChange(this@GeckoSession, ProgressDelegate.SecurityInformation(url.startsWith("https:")))
            }
            if (!settings.usePrivateMode && (url.startsWith("http:") || url.startsWith("https:"))) {
                historyDelegate?.onVisited(this, url, previous, HistoryDelegate.VISIT_TOP_LEVEL)
            }
            progressDelegate?.run {
                onPageStop(this@GeckoSession, true)
                onSessionStateChange(this@GeckoSession, SessionState(urls, index))
            }
        }
    }

    interface NavigationDelegate {
        class LoadRequest(val uri: String, val isRedirect: Boolean = false)

        fun onLocationChange(session: GeckoSession, url: String?) {}
        fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {}
        fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {}
        /** Null allows the load. */
        fun onLoadRequest(session: GeckoSession, request: LoadRequest): GeckoResult<AllowOrDeny>? = null
        /** The page opens a window; the engine loads uri into the session returned. */
        fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession>? = null
    }

    interface ProgressDelegate {
        class SecurityInformation(val isSecure: Boolean)

        fun onPageStart(session: GeckoSession, url: String) {}
        fun onPageStop(session: GeckoSession, success: Boolean) {}
        fun onProgressChange(session: GeckoSession, progress: Int) {}
        fun onSecurityChange(session: GeckoSession, securityInfo: SecurityInformation) {}
        fun onSessionStateChange(session: GeckoSession, sessionState: SessionState) {}
    }

    interface ContentDelegate {
        fun onTitleChange(session: GeckoSession, title: String?) {}
        fun onCloseRequest(session: GeckoSession) {}
        fun onExternalResponse(session: GeckoSession, response: WebResponse) {}
    }

    interface HistoryDelegate {
        fun onVisited(session: GeckoSession, url: String, lastVisitedURL: String?, flags: Int): GeckoResult<Boolean>? = null
        fun getVisited(session: GeckoSession, urls: Array<String>): GeckoResult<BooleanArray>? = null

        companion object {
            const val VISIT_TOP_LEVEL = 1
        }
    }

    /** The navigation list: its urls and the current index. */
    class SessionState internal constructor(internal val urls: List<String>, internal val index: Int) {
        override fun toString() = JSONObject().put("index", index).put("urls", JSONArray(urls)).toString()

        companion object {
            /** Null for null, garbage, or a list with no current entry. */
            @JvmStatic
            fun fromString(s: String?): SessionState? = try {
                val o = JSONObject(s ?: return null)
                val a = o.getJSONArray("urls")
                SessionState(List(a.length()) { a.getString(it) }, o.getInt("index")).takeIf { it.index in it.urls.indices }
            } catch (e: Exception) {
                null
            }
        }
    }

    class FinderResult(val found: Boolean, val searchString: String, val current: Int, val total: Int)

    /** The session's side of the add-on controller: action delegates bound per add-on. */
    class SessionController internal constructor() {
        private val actionDelegates = HashMap<String, WebExtension.ActionDelegate>()

        fun setActionDelegate(ext: WebExtension, delegate: WebExtension.ActionDelegate?) {
            if (delegate == null) actionDelegates.remove(ext.id) else actionDelegates[ext.id] = delegate
        }

        fun getActionDelegate(ext: WebExtension): WebExtension.ActionDelegate? = actionDelegates[ext.id]
    }
}

/** Find in page: a case-insensitive search of the session's [GeckoSession.pageText], wrapping around. */
class SessionFinder internal constructor(private val session: GeckoSession) {
    private var last = ""
    private var current = 0

    /** A null [searchString] repeats the last search, one match on (or back with [FINDER_FIND_BACKWARDS]). */
    fun find(searchString: String?, flags: Int): GeckoResult<GeckoSession.FinderResult> {
        val needle = searchString ?: last
        val text = session.pageText
        var total = 0
        var at = if (needle.isEmpty()) -1 else text.indexOf(needle, 0, ignoreCase = true)
        while (at >= 0) {
            total++
            at = text.indexOf(needle, at + needle.length, ignoreCase = true)
        }
        val back = flags and FINDER_FIND_BACKWARDS != 0
        current = when {
            total == 0 -> 0
            searchString != null -> if (back) total else 1
            back -> if (current in 2..total) current - 1 else total
            else -> current % total + 1
        }
        last = needle
        return GeckoResult.fromValue(GeckoSession.FinderResult(total > 0, needle, current, total))
    }

    fun clear() {
        last = ""
        current = 0
    }

    companion object {
        const val FINDER_FIND_BACKWARDS = 1
    }
}
