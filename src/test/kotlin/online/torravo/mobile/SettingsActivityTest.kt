/*
 * Drives the settings screen under Robolectric by tapping its rows and answering the dialogs they
 * open, then checks the results in the app's settings, its store and the engine runtime. Each test
 * gets a fresh activity from the field initializer, and the app's store is closed after every
 * test. Rows are found by the exact text of their labels, not by view ids, so renaming a label on
 * screen breaks these lookups.
 */
package online.torravo.mobile

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen as the host starts it. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts from its own
     * newly set-up activity.
     */
    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val app = activity.app

    @After
    fun close() = app.store.close()

    /**
     * Collects the text of every TextView under a view, depth first. Buttons and EditTexts count
     * as TextViews; any other leaf view adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Returns the first direct child of the body that is a group and contains a TextView whose
     * text equals the label exactly. first throws NoSuchElementException when no row matches,
     * which fails the test.
     */
    private fun row(label: String) = (0 until activity.body.childCount).map(activity.body::getChildAt)
        .first { it is ViewGroup && label in texts(it) }

    /** Taps the row, then answers the dialog it opens with [button]. */
    private fun confirm(label: String, button: Int) {
        row(label).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs the queued main-looper work, so whatever the button started has finished before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun engineChoiceAndSwitchesAreStoredAndReachTheRunningRuntime() {
        row("Search engine").performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, so one is built from the adapter for position 2, the
        // third engine. Position and id are both 2, and the asserts below expect that entry to be
        // Brave.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("brave", app.settings.searchEngineId)
        assertTrue("Brave Search" in texts(row("Search engine")))

        // The runtime exists before the flips, so only the screen's own updates can reach it.
        val runtime = app.runtime.settings
        // Each row is tapped exactly once, so the expected values below are what a single tap
        // leaves for each switch.
        listOf("Address bar at the bottom", "Desktop site for new tabs", "Reopen tabs on start", "Zoom on every site",
            "JavaScript", "Remote debugging").forEach { row(it).performClick() }
        val s = app.settings
        assertEquals(listOf(true, true, false, false, false, true),
            listOf(s.toolbarAtBottom, s.desktopByDefault, s.restoreTabs, s.forceZoom, s.javascript, s.remoteDebugging))
        // forceZoom and javascript were both asserted false above, and these two flags on the live
        // runtime object must match them.
        assertFalse(runtime.forceUserScalableEnabled)
        assertFalse(runtime.javaScriptEnabled)
        assertTrue(runtime.remoteDebuggingEnabled)
    }

    @Test
    fun clearHistoryKeepsBookmarksAndCancelChangesNothing() {
        val store = app.store
        store.recordVisit("https://a.example/")
        store.addBookmark("https://b.example/", "B")
        // Both dialogs are cancelled first: history must keep its visit, no storage flag may be
        // cleared and the activity must set no result.
        confirm("Clear history", DialogInterface.BUTTON_NEGATIVE)
        confirm("Clear cookies and site data", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, store.history().size)
        // The runtime's clearedFlags ORs together every flag ever passed, so 0 means clearData was
        // never called.
        assertEquals(0L, app.runtime.storageController.clearedFlags)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent)

        // Confirming clears the visit, but the bookmark added above must survive.
        confirm("Clear history", DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, store.history().size)
        assertEquals(listOf("https://b.example/"), store.bookmarks().map { it.url })
    }

    @Test
    fun clearSiteDataClearsAllAndReportsCleared() {
        confirm("Clear cookies and site data", DialogInterface.BUTTON_POSITIVE)
        // 512 is StorageController.ClearFlags.ALL, so the screen asked the engine to clear every
        // kind of data.
        assertEquals(512L, app.runtime.storageController.clearedFlags)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(SettingsActivity.EXTRA_CLEARED, false))
    }
}
