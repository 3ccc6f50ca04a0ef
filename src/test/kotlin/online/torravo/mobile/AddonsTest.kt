package online.torravo.mobile

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

private const val POP = "pop@test"
private val app get() = RuntimeEnvironment.getApplication() as BorkApplication
private fun idle() = shadowOf(Looper.getMainLooper()).idle()
private inline fun <reified T> latest() = ShadowDialog.getLatestDialog() as T

/** The test add-on's .xpi: a popup, an options page and two permissions. */
private fun xpi(version: String = "1.0") = File(app.cacheDir, "pop.xpi").apply {
    ZipOutputStream(outputStream()).use {
        it.putNextEntry(ZipEntry("manifest.json"))
        it.write("""{"manifest_version":2,"name":"Pop","version":"$version","description":"Pops up.",
            "browser_specific_settings":{"gecko":{"id":"$POP"}},"permissions":["storage","https://example.org/*"],
            "browser_action":{"default_popup":"popup.html"},"options_ui":{"page":"options.html"}}""".toByteArray())
    }
}

private fun startBrowser() = Robolectric.buildActivity(BrowserActivity::class.java).setup().get().also { idle() }

/** Installs the .xpi and answers the prompt with [button]; gives the prompt's text and the install's error. */
private fun install(button: Int = BUTTON_POSITIVE): Pair<String, Throwable?> {
    var error: Throwable? = null
    app.addons.install(xpi().toURI().toString()).accept({}, { error = it })
    idle()
    val prompt = latest<AlertDialog>()
    val text = prompt.findViewById<TextView>(android.R.id.message)!!.text.toString()
    prompt.getButton(button).performClick()
    idle()
    return text to error
}

private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The Ui.row titled [title] under [root]. */
private fun row(root: View, title: String) =
    views(root).filterIsInstance<TextView>().first { it.text == title }.parent.parent as LinearLayout

private fun titles(root: ViewGroup) = (0 until root.childCount).mapNotNull { i ->
    ((root.getChildAt(i) as? LinearLayout)?.getChildAt(1) as? LinearLayout)?.let { (it.getChildAt(0) as TextView).text.toString() }
}

/** Taps the item [label] of the list dialog on screen. */
private fun pick(label: String) {
    val list = latest<AlertDialog>().listView
    assertTrue("$label is shown", list.isShown)
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
    list.performItemClick(null, i, i.toLong())
    idle()
}

@RunWith(RobolectricTestRunner::class)
class AddonsTest {
    @Test
    fun firstStartInstallsTheBundledAddonsQuietlyAndASecondStartNotAgain() {
        startBrowser()
        val ids = Addons.BUNDLED.map { it.id }
        assertEquals(ids.toSet(), app.addons.all.map { it.id }.toSet())
        assertNull("no prompt", ShadowDialog.getLatestDialog())

        // Removed by the person, it stays removed.
        app.addons.uninstall(app.addons.get("addon@darkreader.org")!!)
        idle()

        val again = Addons(app).apply { start(GeckoRuntime.create(app, GeckoRuntimeSettings.Builder().build())) }
        idle()
        assertEquals(ids.toSet() - "addon@darkreader.org", again.all.map { it.id }.toSet())
    }

    @Test
    fun aLocalAddonAsksFirstAndIsRefusedOrAdded() {
        startBrowser()
        val (text, error) = install(BUTTON_NEGATIVE)
        assertTrue(text, "storage" in text && "https://example.org/*" in text)
        assertEquals(-100, (error as WebExtension.InstallException).code)
        assertNull(app.addons.get(POP))

        assertNull(install(BUTTON_POSITIVE).second)
        assertEquals("Pop", app.addons.get(POP)?.metaData?.name)
    }

    /** Taps the add-on's action in the browser menu; gives the popup sheet and its session. */
    private fun BrowserActivity.openPopup(): Pair<BottomSheetDialog, GeckoSession> {
        findViewById<View>(R.id.navMenu)!!.performClick()
        row(latest<BottomSheetDialog>().window!!.decorView, "Pop").performClick()
        idle()
        val popup = latest<BottomSheetDialog>()
        assertTrue(popup.isShowing)
        return popup to views(popup.window!!.decorView).filterIsInstance<GeckoView>().single().session!!
    }

    @Test
    fun anActionOpensItsPopupWhichClosesOrOpensAWindowAsATab() {
        val browser = startBrowser()
        install()
        val (popup, session) = browser.openPopup()
        var loaded: String? = null
        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) { loaded = url }
        }
        session.reload()
        idle()
        assertTrue("$loaded", loaded!!.startsWith("moz-extension://") && loaded!!.endsWith("/popup.html"))

        session.contentDelegate!!.onCloseRequest(session)
        idle()
        assertFalse(popup.isShowing)
        assertFalse("the session closes with the sheet", session.isOpen)

        val (again, popupSession) = browser.openPopup()
        var window: GeckoSession? = null
        popupSession.navigationDelegate!!.onNewSession(popupSession, "https://example.org/w")!!.accept { window = it }
        idle()
        assertFalse(again.isShowing)
        assertEquals("https://example.org/w", browser.current!!.url)
        assertSame(window, browser.current!!.session)
    }

    @Test
    fun anAddonOpensTabsAndItsOptionsPage() {
        val browser = startBrowser()
        install()
        val ext = app.addons.get(POP)!!
        val first = browser.current
        var opened: GeckoSession? = null
        ext.tabDelegate!!.onNewTab(ext, WebExtension.CreateTabDetails("https://example.org/bg", false))!!.accept { opened = it }
        idle()
        assertSame(first, browser.current)
        assertTrue(browser.tabsIn(browser.workspace).any { it.session === opened && it.url == "https://example.org/bg" })

        ext.tabDelegate!!.onNewTab(ext, WebExtension.CreateTabDetails("https://example.org/t"))
        idle()
        assertEquals("https://example.org/t", browser.current!!.url)

        ext.tabDelegate!!.onOpenOptionsPage(ext)
        idle()
        assertEquals(ext.metaData.optionsPageUrl, browser.current!!.url)
        assertTrue(ext.metaData.optionsPageUrl!!.endsWith("/options.html"))
    }
}

@RunWith(RobolectricTestRunner::class)
class AddonsActivityTest {
    private lateinit var screen: AddonsActivity

    @Before
    fun installAndOpen() {
        startBrowser()
        install()
        screen = Robolectric.buildActivity(AddonsActivity::class.java).setup().get()
    }

    private fun detail(name: String) = (row(screen.body, name).getChildAt(1) as LinearLayout).let { (it.getChildAt(1) as TextView).text.toString() }

    private fun startedView(): Intent = shadowOf(screen).nextStartedActivity.also {
        assertEquals(BrowserActivity::class.java.name, it.component!!.className)
        assertEquals(Intent.ACTION_VIEW, it.action)
    }

    @Test
    fun listsBuiltInsFirstAndOpensSettingsPages() {
        assertEquals(listOf("Cyberswine", "YouTube Daddy", "Dark Reader", "Pop", "uBlock Origin", "Find more add-ons", "Check for updates"),
            titles(screen.body))
        row(screen.body, "Pop").performClick()
        pick("Settings")
        assertEquals(app.addons.get(POP)!!.metaData.optionsPageUrl, startedView().dataString)
    }

    @Test
    fun findMoreOpensTheAddonStoreInTheBrowser() {
        row(screen.body, "Find more add-ons").performClick()
        assertEquals("https://addons.mozilla.org/android/", startedView().dataString)
    }

    @Test
    fun turnsOffAndOn() {
        row(screen.body, "Pop").performClick()
        pick("Turn off")
        assertFalse(app.addons.get(POP)!!.metaData.enabled)
        assertEquals("v1.0 · off", detail("Pop"))
        row(screen.body, "Pop").performClick()
        pick("Turn on")
        assertTrue(app.addons.get(POP)!!.metaData.enabled)
        assertEquals("v1.0", detail("Pop"))
    }

    @Test
    fun removesOnlyAfterConfirming() {
        fun remove(button: Int) {
            row(screen.body, "Pop").performClick()
            pick("Remove")
            latest<AlertDialog>().getButton(button).performClick()
            idle()
        }
        remove(BUTTON_NEGATIVE)
        assertTrue(app.addons.get(POP) != null && "Pop" in titles(screen.body))
        remove(BUTTON_POSITIVE)
        assertTrue(app.addons.get(POP) == null && "Pop" !in titles(screen.body))
    }

    @Test
    fun checksForUpdatesWithAndWithoutANewerVersion() {
        row(screen.body, "Check for updates").performClick()
        idle()
        assertEquals("Everything is up to date", ShadowToast.getTextOfLatestToast())
        xpi("2.0")
        row(screen.body, "Check for updates").performClick()
        idle()
        assertEquals("1 updated", ShadowToast.getTextOfLatestToast())
        assertEquals("v2.0", detail("Pop"))
    }
}
