/*
 * Turns address-bar text into a URL to load, and turns URLs back into short strings for display.
 * toUrl checks the trimmed text against the rules in order and hands anything unmatched to the
 * engine's urlFor; display and host only strip parts from an existing URL.
 */
package online.torravo.mobile

import android.net.Uri

/**
 * Decides what typed text in the address bar means.
 *
 *  1. Text with a space is a search.
 *  2. Text with a known scheme is an address as typed.
 *  3. A bare host gets https://; an IPv4 address or localhost gets http://.
 *  4. Anything else is a search.
 */
object UrlInput {
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")
    /**
     * Needs a dot followed by at least two non-dot characters before any path, so "a.b" is a
     * search but "a.co" is a host.
     */
    private val HOSTISH = Regex("^[^\\s/?#]+\\.[^\\s/?#.]{2,}([/?#].*)?$")
    private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?([/?#].*)?$")
    private val LOCALHOST = Regex("^localhost(:\\d+)?([/?#].*)?$", RegexOption.IGNORE_CASE)

    /** Schemes honoured verbatim; anything else reads as a host or search. */
    private val KNOWN = setOf(
        "http", "https", "about", "data", "file", "view-source", "moz-extension",
        "resource", "blob", "javascript",
    )

    /** The known schemes plus chrome, jar and the websocket schemes. */
    val GECKO_SCHEMES = setOf(
        "http", "https", "about", "data", "file", "view-source", "moz-extension",
        "resource", "blob", "javascript", "chrome", "jar", "wss", "ws",
    )

    fun toUrl(input: String, engine: SearchEngine): String {
        val s = input.trim()
        if (s.isEmpty()) return ""
        if (s.contains(' ')) return engine.urlFor(s)
        // "host:port" is not a scheme.
        if (s.contains(SCHEME) && !s.contains(Regex("""^[^:]+:\d"""))) {
            val scheme = s.substringBefore(':').lowercase()
            // An unknown scheme falls through to the host and search checks.
            if (scheme in KNOWN) return s
        }
        if (HOSTISH.matches(s) || IPV4.matches(s) || LOCALHOST.matches(s)) {
            val prefix = if (IPV4.matches(s) || LOCALHOST.matches(s)) "http://" else "https://"
            return prefix + s
        }
        return engine.urlFor(s)
    }

    /** For http(s) URLs, the address without scheme, leading "www." and trailing "/". */
    fun display(url: String): String {
        if (url.isEmpty()) return ""
        val scheme = Uri.parse(url).scheme
        if (scheme == "http" || scheme == "https") {
            return url.substringAfter("://").removePrefix("www.").removeSuffix("/")
        }
        return url
    }

    /**
     * A parse failure or a URL without a host gives an empty string rather than null.
     */
    fun host(url: String): String = runCatching { Uri.parse(url).host?.removePrefix("www.") }.getOrNull().orEmpty()
}
