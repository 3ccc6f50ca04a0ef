package online.torravo.mobile

import java.net.URLEncoder

/** A search engine the address bar can send queries to; template holds %s where the query goes. */
data class SearchEngine(val id: String, val name: String, val template: String) {
    /** The query is URL-encoded, so "a b&c" becomes "a+b%26c". */
    fun urlFor(query: String): String = template.replace("%s", URLEncoder.encode(query, "UTF-8"))
}
