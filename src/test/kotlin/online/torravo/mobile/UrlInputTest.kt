package online.torravo.mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlInputTest {
    private val ddg = Settings.ENGINES.first()
    private fun url(text: String) = UrlInput.toUrl(text, ddg)

    @Test
    fun typedTextBecomesAddressOrSearch() {
        assertEquals("https://duckduckgo.com/?q=a+b%26c%3D%C3%A9", ddg.urlFor("a b&c=é"))
        assertEquals("", url("   "))
        // A space makes a search even of a host or a scheme.
        assertEquals("https://duckduckgo.com/?q=example.com+x", url(" example.com x "))
        assertEquals("https://duckduckgo.com/?q=about%3Aconfig+x", url("about:config x"))
        // Known schemes are kept as typed; an unknown one reads as a search.
        for (s in listOf("HTTPS://Example.com/a?b", "about:config", "view-source:https://a.example/", "javascript:void(0)"))
            assertEquals(s, url(s))
        assertEquals("https://duckduckgo.com/?q=foo%3Abar", url("foo:bar"))
        // host:port is no scheme; IPv4 and localhost get http, other hosts https.
        assertEquals("https://example.com:8080/x", url("example.com:8080/x"))
        assertEquals("http://192.168.1.1:8080", url("192.168.1.1:8080"))
        assertEquals("http://10.0.0.1", url("10.0.0.1"))
        assertEquals("http://localhost:3000/a", url("localhost:3000/a"))
        assertEquals("https://example.com", url("example.com"))
        // A one-letter suffix or no dot at all is a search.
        assertEquals("https://duckduckgo.com/?q=a.b", url("a.b"))
        assertEquals("https://duckduckgo.com/?q=bork", url("bork"))
    }

    @Test
    fun displayAndHostStripOnlyWebAddresses() {
        assertEquals("example.com/a?q=1", UrlInput.display("https://www.example.com/a?q=1"))
        assertEquals("example.com", UrlInput.display("http://example.com/"))
        assertEquals("about:blank", UrlInput.display("about:blank"))
        assertEquals("example.com", UrlInput.host("https://www.example.com/x"))
        assertEquals("", UrlInput.host("about:blank"))
    }
}
