/*
 * Drives BrowserActivity through the tab tray's callbacks and the dialogs they open. It covers
 * opening, switching and closing tabs, managing workspaces, and what the next start brings back.
 * launch, idle, v and resId come from BrowserTesting. A dialog step calls a callback and then
 * answer, which waits for the dialog, fills its first text field and presses OK. The last two
 * tests launch twice and tear the first activity down fully before the second launch, then check
 * what that launch shows.
 */
package online.torravo.mobile

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TabsTest : BrowserTesting() {

    /**
     * Depth-first search for the first EditText in a view tree; it gives null when the tree holds
     * none.
     */
    private fun View.field(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).field() } }

    /** Answers the open dialog: types [name] when it asks for one, then OK. */
    private fun answer(name: String? = null) {
        // Idles first, so the dialog posted by the previous call is showing before it is looked
        // up.
        idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // With no name the field is left untouched; the !! fail the test if a name is given but
        // the dialog has no text field.
        name?.let { d.window!!.decorView.field()!!.setText(it) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun BrowserActivity.text(id: Int) = v<TextView>(id).text.toString()

    /** New and private tabs from the tray, switch, close, close all; tabCount follows. */
    @Test fun trayOpensSwitchesAndClosesTabs() {
        val a = launch().get()
        val first = a.current!!
        // Opens the tray, then finds the New private tab entry by its content description rather
        // than by its text.
        a.v<View>(R.id.navTabs).performClick(); idle()
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(found, "New private tab", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick(); idle()
        val private = a.current!!
        assertTrue(private.private)
        assertTrue(private.session!!.settings.usePrivateMode)
        assertEquals(R.drawable.bg_field_private, resId(a.v<View>(R.id.urlBox).background))
        assertTrue(a.v<EditText>(R.id.url).hasFocus())

        // From here on the tray callbacks are called directly, without going through the tray's
        // views.
        val cb = TabTrayCallbacks(a)
        cb.newTab(false)
        assertFalse(a.current!!.private)
        assertEquals(R.drawable.bg_field, resId(a.v<View>(R.id.urlBox).background))
        // Three tabs: the first, the private one and this new one.
        assertEquals("3", a.text(R.id.tabCount))
        cb.select(first)
        assertSame(first, a.current)
        cb.close(first)
        assertEquals("2", a.text(R.id.tabCount))
        // Closing a tab drops its session and moves the current tab to another one.
        assertNull(first.session)
        assertNotSame(first, a.current)

        // Closing every tab leaves one new home tab as the current tab, so the workspace is not
        // left empty.
        cb.closeAll(a.workspace)
        val fresh = a.tabsIn(a.workspace).single()
        assertTrue(fresh.home)
        assertSame(fresh, a.current)
        assertEquals("1", a.text(R.id.tabCount))
    }

    /** Create, rename (blank changes nothing), move a tab, switch back to the last tab shown. */
    @Test fun workspacesAreCreatedRenamedSwitchedAndTakeMovedTabs() {
        val a = launch().get()
        val cb = TabTrayCallbacks(a)
        val main = a.workspace
        val mainTab = a.current!!
        assertEquals("Main", a.text(R.id.wsBadge))
        var made: Workspace? = null
        // The callback receives the new workspace only after answer has typed the name and pressed
        // OK.
        cb.createWorkspace { made = it }; answer("Work")
        val work = made!!
        assertSame(work, a.workspace)
        assertEquals(listOf(main, work), a.workspaces)
        // The new workspace opens with a tab of its own, and that tab becomes current.
        assertEquals(work.id, a.current!!.workspaceId)
        assertEquals("Work", a.text(R.id.wsBadge))

        // A name made only of spaces is ignored.
        cb.renameWorkspace(work) {}; answer("  ")
        assertEquals("Work", work.name)
        cb.renameWorkspace(work) {}; answer("Job")
        assertEquals("Job", a.text(R.id.wsBadge))

        val moved = a.current!!
        // Moving the current tab to main leaves another tab of Work current.
        cb.moveTab(moved, main)
        assertEquals(main.id, moved.workspaceId)
        assertEquals(work.id, a.current!!.workspaceId)
        // Switching back reselects the tab last shown in main. The count is now 2 because the
        // moved tab joined it.
        cb.switchWorkspace(main)
        assertSame(mainTab, a.current)
        assertEquals("2", a.text(R.id.tabCount))
        assertEquals("Main", a.text(R.id.wsBadge))
    }

    /** The last workspace stays; deleting another asks first and closes its tabs. */
    @Test fun deletingAWorkspaceAsksAndClosesItsTabsButTheLastStays() {
        val a = launch().get()
        val cb = TabTrayCallbacks(a)
        val main = a.workspace
        // Deleting the only workspace shows a toast and opens no dialog.
        cb.deleteWorkspace(main) {}; idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("The last workspace stays", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(main), a.workspaces)

        cb.createWorkspace {}; answer("Work")
        val work = a.workspace
        val workTab = a.current!!
        var after = false
        // The confirmation dialog is open but not yet answered, so both workspaces remain until
        // answer presses OK.
        cb.deleteWorkspace(work) { after = true }; idle()
        assertEquals(2, a.workspaces.size)
        answer()
        assertTrue(after)
        assertEquals(listOf(main), a.workspaces)
        assertNull(workTab.session)
        assertTrue(a.tabsIn(work).isEmpty())
        assertEquals(main.id, a.current!!.workspaceId)
        assertEquals("Main", a.text(R.id.wsBadge))
    }

    /** The next start reopens workspaces and tabs with their history, without private tabs. */
    @Test fun nextStartRestoresTabsWithHistoryButNoPrivateTabs() {
        val first = launch()
        val a = first.get()
        val cb = TabTrayCallbacks(a)
        val tab0 = a.current!!
        cb.createWorkspace {}; answer("Work")
        cb.switchWorkspace(a.workspaces[0])
        cb.newTab(true)
        // This private tab is left open in main so the restore check below can show it was
        // dropped.
        a.go("https://private.test/")
        cb.select(tab0)
        a.go("https://a.test/"); a.go("https://b.test/")
        first.pause().stop().destroy()

        val b = launch().get()
        assertEquals(listOf("Main", "Work"), b.workspaces.map { it.name })
        // Main comes back with only tab0 at its last url, and the private tab is gone.
        assertEquals(listOf("https://b.test/"), b.tabsIn(b.workspace).map { it.url })
        assertEquals(1, b.tabsIn(b.workspaces[1]).size)
        val tab = b.current!!
        // Session history survives as well: back returns the tab to a.test.
        assertTrue(tab.canGoBack)
        b.v<View>(R.id.navBack).performClick(); idle()
        assertEquals("https://a.test/", tab.url)
    }

    /** With reopening off, nothing comes back, and the saved tabs are gone for good. */
    @Test fun withRestoreOffTheNextStartIsFresh() {
        val first = launch()
        first.get().go("https://a.test/")
        first.pause().stop().destroy()
        // Reopening is turned off between launches, so the second launch must ignore what the
        // first one left.
        app.settings.restoreTabs = false
        val b = launch()
        assertTrue(b.get().current!!.home)
        b.pause().stop().destroy()
        // Turning reopening back on restores nothing, because the second run left only its fresh
        // home tab behind.
        app.settings.restoreTabs = true
        val c = launch().get()
        assertTrue(c.tabsIn(c.workspace).single().home)
    }
}
