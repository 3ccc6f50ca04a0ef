package online.torravo.mobile

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: starts BrowserActivity as the launcher does, runs the main looper, types and taps. */
@RunWith(RobolectricTestRunner::class)
abstract class BrowserTesting {
    protected val app get() = RuntimeEnvironment.getApplication() as BorkApplication
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
    protected fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().also { idle() }
    protected fun <T : View> BrowserActivity.v(id: Int): T = requireViewById(id)
    protected fun resId(d: Drawable?) = shadowOf(d).createdFromResId
    protected fun BrowserActivity.back() = onBackPressedDispatcher.onBackPressed().also { idle() }

    /** Types into the address bar and submits it, as the keyboard's Go key does. */
    protected fun BrowserActivity.go(text: String) = v<EditText>(R.id.url).run {
        requestFocus()
        setText(text)
        onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
    }
}

class BrowserActivityTest : BrowserTesting() {

    /** The host creates BorkApplication and shows the start page. */
    @Test fun startPageShowsWordmarkSearchAndPinnedSitesAsTilesThatOpen() {
        app.store.addBookmark("https://example.org/", "Example")
        val a = launch().get()
        assertSame(app, a.application)
        assertTrue(a.v<View>(R.id.start).isShown)
        assertEquals("bork", a.v<TextView>(R.id.startWordmark).text.toString().lowercase())
        a.v<View>(R.id.startSearch).performClick()
        assertTrue(a.v<EditText>(R.id.url).hasFocus())

        val cell = a.v<RecyclerView>(R.id.tiles).getChildAt(0) as ViewGroup
        assertEquals("E", (cell.getChildAt(0) as TextView).text.toString())
        assertEquals("Example", (cell.getChildAt(1) as TextView).text.toString())
        cell.performClick(); idle()
        assertEquals("https://example.org/", a.current!!.url)
        assertEquals(View.GONE, a.v<View>(R.id.start).visibility)
    }

    /** Blank text does nothing; text becomes toUrl with the chosen engine; the bar shows display. */
    @Test fun addressBarOpensTypedTextInTheCurrentTab() {
        app.settings.searchEngineId = "kagi"
        val a = launch().get()
        val tab = a.current!!
        val url = a.v<EditText>(R.id.url)
        a.go("   ")
        assertTrue(tab.home)
        assertEquals("", tab.url)

        a.go("bork browser")
        assertEquals(UrlInput.toUrl("bork browser", app.settings.searchEngine), tab.url)
        assertTrue(tab.url.startsWith("https://kagi.com/"))
        a.go("www.example.org/a/")
        assertSame(tab, a.current)
        assertEquals(1, a.tabsIn(a.workspace).size)
        assertFalse(url.hasFocus())
        assertEquals("example.org/a", url.text.toString())

        url.requestFocus()
        a.v<View>(R.id.urlClear).performClick()
        assertEquals("", url.text.toString())
    }

    /** Suggestions while typing, pinned sites before history; a tap opens one. */
    @Test fun suggestionsListPinnedSitesFirstAndOpenOnTap() {
        repeat(3) { app.store.recordVisit("https://example.net/") }
        app.store.addBookmark("https://example.org/", "Example")
        val a = launch().get()
        val url = a.v<EditText>(R.id.url)
        url.requestFocus(); url.setText("exam"); idle()
        val list = a.v<RecyclerView>(R.id.suggestions)
        assertEquals(View.VISIBLE, list.visibility)
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as ViewGroup).getChildAt(0) as ViewGroup }
        val labels = rows.map { ((it.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("Example", "example.net"), labels)

        rows[1].performClick(); idle()
        assertEquals("https://example.net/", a.current!!.url)
        assertEquals(View.GONE, list.visibility)
    }

    /** The bars follow the page; history and titles reach the Store; back, forward, reload/stop, home. */
    @Test fun navigationKeepsTheBarsAndHistoryCurrent() {
        val a = launch().get()
        val tab = a.current!!
        val icon = a.v<ImageView>(R.id.urlIcon)
        val reload = a.v<ImageView>(R.id.reload)
        val progress = a.v<ProgressBar>(R.id.progress)
        a.go("https://a.test/")
        assertEquals(R.drawable.ic_lock, resId(icon.drawable))
        assertEquals(listOf("https://a.test/"), app.store.history().map { it.url })
        val s = tab.session!!
        s.contentDelegate!!.onTitleChange(s, "Page A")
        assertEquals("Page A", app.store.history().single().title)
        var seen: BooleanArray? = null
        s.historyDelegate!!.getVisited(s, arrayOf("https://a.test/", "https://z.test/"))!!.accept { seen = it }
        idle()
        assertArrayEquals(booleanArrayOf(true, false), seen)

        a.go("http://b.test/")
        assertEquals(R.drawable.ic_search, resId(icon.drawable))
        a.v<View>(R.id.navBack).performClick(); idle()
        assertEquals("https://a.test/", tab.url)
        assertEquals("a.test", a.v<EditText>(R.id.url).text.toString())
        a.v<View>(R.id.navForward).performClick(); idle()
        assertEquals("http://b.test/", tab.url)

        reload.performClick()
        repeat(5) { if (!tab.loading) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        assertEquals(R.drawable.ic_close, resId(reload.drawable))
        reload.performClick(); idle()
        assertFalse(tab.loading)
        assertTrue(tab.progress < 100) // stopped, not finished
        assertEquals(View.GONE, progress.visibility)

        a.v<View>(R.id.navHome).performClick()
        assertTrue(a.v<View>(R.id.start).isShown)
        assertEquals("", a.v<EditText>(R.id.url).text.toString())
    }

    /** A window the page opens is a tab with the opener as parent; the page can close it. */
    @Test fun pageOpensAChildTabAndClosesIt() {
        val a = launch().get()
        a.go("https://a.test/")
        val parent = a.current!!
        val s = parent.session!!
        var opened: GeckoSession? = null
        s.navigationDelegate!!.onNewSession(s, "https://c.test/")!!.accept { opened = it }
        idle()
        val child = a.current!!
        assertNotSame(parent, child)
        assertEquals(parent.id, child.parentId)
        assertSame(child.session, opened)
        assertEquals("2", a.v<TextView>(R.id.tabCount).text.toString())

        opened!!.contentDelegate!!.onCloseRequest(opened!!); idle()
        assertEquals(listOf(parent), a.tabsIn(a.workspace))
        assertSame(parent, a.current)
    }

    /** The back key: suggestions close, then the tab goes back, then a child tab returns to its parent. */
    @Test fun backKeyClosesSuggestionsThenGoesBackThenReturnsToTheParent() {
        val a = launch().get()
        a.go("https://a.test/"); a.go("https://b.test/")
        val parent = a.current!!
        val s = parent.session!!
        s.navigationDelegate!!.onNewSession(s, "https://c.test/")!!.accept { it!!.loadUri("https://c.test/") }
        idle()
        val child = a.current!!
        child.session!!.loadUri("https://d.test/"); idle()
        val url = a.v<EditText>(R.id.url)
        url.requestFocus(); url.setText("test"); idle()

        a.back()
        assertEquals(View.GONE, a.v<View>(R.id.suggestions).visibility)
        assertEquals("https://d.test/", child.url)
        a.back()
        assertEquals("https://c.test/", child.url)
        a.back()
        assertSame(parent, a.current)
        assertFalse(child in a.tabsIn(a.workspace))
        a.back()
        assertEquals("https://a.test/", parent.url)
        assertFalse(a.isFinishing)
        a.back()
        assertTrue(a.isFinishing)
    }

    /** A scheme Gecko doesn't load goes to Android, and the engine is told no. */
    @Test fun mailtoLinkGoesToAnotherAppAndIsDenied() {
        val a = launch().get()
        a.go("https://a.test/")
        a.current!!.session!!.loadUri("mailto:me@a.test"); idle()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("mailto:me@a.test", sent.dataString)
        assertEquals("https://a.test/", a.current!!.url)
    }

    /** Links from other apps open in a new tab, at start and while running. */
    @Test fun viewIntentsOpenInNewTabs() {
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.test/")))
        val a = c.get()
        assertEquals(listOf("https://x.test/"), a.tabsIn(a.workspace).map { it.url })
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://y.test/"))); idle()
        assertEquals(listOf("https://x.test/", "https://y.test/"), a.tabsIn(a.workspace).map { it.url })
        assertEquals("https://y.test/", a.current!!.url)
    }
}
