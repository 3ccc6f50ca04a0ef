package online.torravo.mobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings.Companion.USER_AGENT_MODE_DESKTOP
import org.mozilla.geckoview.GeckoSessionSettings.Companion.USER_AGENT_MODE_MOBILE
import org.mozilla.geckoview.GeckoSessionSettings.Companion.VIEWPORT_MODE_DESKTOP
import org.mozilla.geckoview.GeckoSessionSettings.Companion.VIEWPORT_MODE_MOBILE
import org.mozilla.geckoview.WebResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The browser menu's rows and the tile menu, driven as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class BrowserMenuTest {
    private val app get() = RuntimeEnvironment.getApplication() as BorkApplication

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(intent: Intent = Intent(app, BrowserActivity::class.java)) =
        Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get().also { idle() }

    private fun BrowserActivity.go(text: String) = apply {
        findViewById<EditText>(R.id.url).run { setText(text); onEditorAction(EditorInfo.IME_ACTION_GO) }
        idle()
    }

    private val BrowserActivity.session get() = current!!.session!!

    private fun BrowserActivity.menu(): Dialog {
        findViewById<View>(R.id.navMenu).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    /** Taps a menu row; returns the sheet it opens, if any. */
    private fun BrowserActivity.pick(label: String): Dialog { menu().tap(label); return ShadowDialog.getLatestDialog() }

    private fun BrowserActivity.title(title: String) = apply { session.contentDelegate!!.onTitleChange(session, title) }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> Dialog.all() = views(window!!.decorView).filterIsInstance<T>()

    private fun Dialog.labels() = all<TextView>().filter { it !is EditText }.map { it.text.toString() }

    /** The Ui.row whose title reads [label]. */
    private fun Dialog.row(label: String) = all<TextView>().single { it.text.toString() == label }.parent.parent as ViewGroup

    private fun Dialog.tap(label: String) { row(label).performClick(); idle() }

    private fun icon(row: ViewGroup) = shadowOf((row.getChildAt(0) as ImageView).drawable).createdFromResId

    private fun BrowserActivity.tiles() = findViewById<RecyclerView>(R.id.tiles).run { idle(); (0 until childCount).map { getChildAt(it) } }

    private fun BrowserActivity.tileNames() = tiles().map { ((it as ViewGroup).getChildAt(1) as TextView).text.toString() }

    @Test
    fun starPinsThePageWithItsTitleAndUnpinsIt() {
        val browser = launch().go("example.com")
        val url = browser.title("Example").current!!.url

        browser.menu().run { assertEquals(R.drawable.ic_star, icon(row("Pin to start"))); tap("Pin to start") }
        assertEquals(listOf(url to "Example"), app.store.bookmarks().map { it.url to it.title })

        browser.menu().run { assertEquals(R.drawable.ic_star_filled, icon(row("Unpin from start"))); tap("Unpin from start") }
        assertFalse(app.store.isBookmarked(url))
    }

    @Test
    fun tileLongPressRenamesMovesAndRemoves() {
        listOf("a", "b", "c").forEach { app.store.addBookmark("https://$it.example/", it.uppercase()) }
        val browser = launch()
        fun longPress(i: Int, row: String) {
            browser.tiles()[i].performLongClick(); idle()
            ShadowDialog.getLatestDialog().tap(row)
        }
        longPress(1, "Move up")
        assertEquals(listOf("B", "A", "C"), browser.tileNames())
        longPress(0, "Move up")
        assertEquals(listOf("B", "A", "C"), browser.tileNames())
        longPress(1, "Move down")
        assertEquals(listOf("B", "C", "A"), browser.tileNames())

        longPress(0, "Rename")
        (ShadowDialog.getLatestDialog() as AlertDialog).run {
            all<EditText>().single().setText("Bee")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        idle()
        longPress(1, "Remove")
        assertEquals(listOf("Bee", "A"), browser.tileNames())
        assertFalse(app.store.isBookmarked("https://c.example/"))
    }

    @Test
    fun historySearchesOpensInTheCurrentTabAndDeletes() {
        val browser = launch().go("https://alpha.example/").title("Alpha").go("https://beta.example/").title("Beta")
        val tab = browser.current
        val sheet = browser.pick("History")
        val search = sheet.all<EditText>().single()
        search.setText("alpha")
        assertEquals(listOf("Alpha", "alpha.example"), sheet.labels())

        sheet.all<ImageButton>().single { it.contentDescription == "Delete" }.performClick()
        assertEquals(listOf("https://beta.example/"), app.store.history().map { it.url })
        assertEquals(emptyList<String>(), sheet.labels())

        search.setText("")
        sheet.tap("Beta")
        // the entry opens in the same tab; no tab is added
        assertSame(tab, browser.current)
        assertEquals("https://beta.example/", tab!!.url)
        assertEquals(listOf(tab), browser.tabsIn(browser.workspace))
    }

    @Test
    fun findInPageCountsStepsAndCloses() {
        val browser = launch().go("example.com")
        browser.session.pageText = "A cat sat on a Cat by a cat."
        browser.menu().tap("Find in page")
        val bar = browser.findViewById<View>(R.id.findBar)
        val text = browser.findViewById<EditText>(R.id.findText)
        val count = browser.findViewById<TextView>(R.id.findCount)
        assertEquals(View.VISIBLE, bar.visibility)

        text.setText("cat"); idle()
        assertEquals("1/3", count.text.toString())
        browser.findViewById<View>(R.id.findPrev).performClick(); idle()
        assertEquals("3/3", count.text.toString())
        browser.findViewById<View>(R.id.findNext).performClick(); idle()
        assertEquals("1/3", count.text.toString())
        text.setText("dog"); idle()
        assertEquals("0/0", count.text.toString())

        browser.findViewById<View>(R.id.findClose).performClick(); idle()
        assertEquals(View.GONE, bar.visibility)
        assertEquals("", text.text.toString())
        assertEquals("", count.text.toString())
    }

    @Test
    fun desktopSiteTogglesTheTabsModesAndReloads() {
        val browser = launch().go("example.com")
        val session = browser.session
        var loads = 0
        val events = session.progressDelegate!!
        session.progressDelegate = object : GeckoSession.ProgressDelegate by events {
            override fun onPageStart(session: GeckoSession, url: String) { loads++; events.onPageStart(session, url) }
        }

        browser.menu().tap("Desktop site")
        assertTrue(browser.current!!.desktop)
        assertEquals(USER_AGENT_MODE_DESKTOP to VIEWPORT_MODE_DESKTOP, session.settings.userAgentMode to session.settings.viewportMode)
        assertEquals(1, loads)

        browser.menu().tap("Mobile site")
        assertFalse(browser.current!!.desktop)
        assertEquals(USER_AGENT_MODE_MOBILE to VIEWPORT_MODE_MOBILE, session.settings.userAgentMode to session.settings.viewportMode)
        assertEquals(2, loads)
    }

    @Test
    fun zenHidesTheBarsAcrossARestartAndZenExitLeavesIt() {
        fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
        launch().menu().tap("Zen mode")
        val again = launch()
        assertEquals(listOf(false, false, true), listOf(R.id.topBar, R.id.bottomBar, R.id.zenExit).map { again.shown(it) })

        again.findViewById<View>(R.id.zenExit).performClick()
        assertEquals(listOf(true, true, false), listOf(R.id.topBar, R.id.bottomBar, R.id.zenExit).map { again.shown(it) })
        assertFalse(app.settings.zen)
    }

    @Test
    fun settingsMovesTheAddressBarWhenItReturns() {
        val browser = launch().go("example.com")
        val tab = browser.current
        browser.menu().tap("Settings")
        val request = shadowOf(browser).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        views(settings.window.decorView).filterIsInstance<TextView>().single { it.text == "Address bar at the bottom" }
            .let { (it.parent.parent as View).performClick() }

        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(R.id.bottomToolbarSlot, (browser.findViewById<View>(R.id.toolbar).parent as View).id)
        assertSame(tab, browser.current)
    }

    @Test
    fun clearedSiteDataClosesTheOpenTabs() {
        val browser = launch().go("example.com")
        val session = browser.session
        browser.menu().tap("Settings")
        val request = shadowOf(browser).nextStartedActivityForResult
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(SettingsActivity.EXTRA_CLEARED, true))
        idle()

        assertFalse(session.isOpen)
        val left = browser.tabsIn(browser.workspace).single()
        assertTrue(left.home)
        assertSame(left, browser.current)
    }

    @Test
    fun shareSendsTheUrl() {
        val browser = launch().go("example.com")
        browser.menu().tap("Share")
        val chooser = shadowOf(browser).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to browser.current!!.url, send.action to send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadIsSavedListedAndOpenedThroughTheFileProvider() {
        val browser = launch().go("example.com")
        fun hand(uri: String, body: String, headers: Map<String, String> = emptyMap()) {
            browser.session.contentDelegate!!.onExternalResponse(browser.session, WebResponse(uri, 200, headers, body.byteInputStream()))
            val until = System.currentTimeMillis() + 5000
            while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < until) { Thread.sleep(10); idle() }
            ShadowToast.reset()
        }
        hand("https://example.com/files/notes.txt", "hello")
        hand("https://example.com/get?id=7", "pdf", mapOf("content-disposition" to "attachment; filename=\"report.pdf\""))
        assertEquals("hello", File(browser.filesDir, "downloads/notes.txt").readText())
        assertEquals("pdf", File(browser.filesDir, "downloads/report.pdf").readText())

        browser.pick("Downloads").run { assertTrue(labels().containsAll(listOf("notes.txt", "report.pdf"))); tap("notes.txt") }
        val view = shadowOf(browser).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("content://online.torravo.mobile.files/downloads/notes.txt"), view.data)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
