/*
 * Round-trips workspaces and tabs through TabStore and checks how load fills in defaults and
 * fails. The second test writes tabs.json in the files directory by hand. That fixes the JSON key
 * names the store must read: workspaces, tabs, id, name, workspace and url.
 */
package online.torravo.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TabStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tabStore = TabStore(app)

    @Test
    fun saveAndLoadKeepTabsAndWorkspacesButNoPrivateTabs() {
        val work = Workspace("w1", "Work").apply { lastTabId = "t1" }
        val tab = Tab("t1", "w1").apply {
            url = "https://a.example/"; title = "A"; home = false; desktop = true; lastUsed = 42
            parentId = "t0"; sessionState = "{\"h\":1}"
        }
        // The private tab p1 is passed in but must not come back, and w2 is named as the current
        // workspace.
        tabStore.save(listOf(work, Workspace("w2", "Home")), listOf(tab, Tab("p1", "w1", private = true)), "w2")
        // A second TabStore instance does the loading, so the data has to come from the file
        // rather than from memory.
        val s = TabStore(app).load()!!
        assertEquals(listOf("w1", "Work", "t1", "w2", "Home", null),
            s.workspaces.flatMap { listOf(it.id, it.name, it.lastTabId) })
        assertEquals("w2", s.currentWorkspace)
        val t = s.tabs.single()
        assertEquals(listOf("t1", "w1", "https://a.example/", "A", false, true, 42L, "t0", "{\"h\":1}"),
            listOf(t.id, t.workspaceId, t.url, t.title, t.home, t.desktop, t.lastUsed, t.parentId, t.sessionState))
    }

    @Test
    fun loadDefaultsOptionalKeysAndGivesNullForBrokenFiles() {
        // With no file written yet, load gives null.
        assertNull(tabStore.load())
        val file = File(app.filesDir, "tabs.json")
        file.writeText("""{"workspaces":[{"id":"w","name":"W"}],
            "tabs":[{"id":"a","workspace":"w","url":"https://a.example/"},{"id":"b","workspace":"w"}]}""")
        val s = tabStore.load()!!
        assertNull(s.currentWorkspace)
        assertNull(s.workspaces.single().lastTabId)
        val (a, b) = s.tabs
        // Tab a, which has a url, loads with home false; b, which has none, loads with home true.
        // The missing parentId, sessionState and desktop keys default to null, null and false.
        assertEquals(listOf(false, true, null, null, false), listOf(a.home, b.home, a.parentId, a.sessionState, a.desktop))

        // A tab without id, no workspaces array, a truncated file.
        for (broken in listOf("""{"workspaces":[],"tabs":[{"workspace":"w"}]}""", """{"tabs":[]}""", """{"workspaces":[],"tabs":[""")) {
            file.writeText(broken)
            // The broken input doubles as the assertion message, so a failure names the file
            // content that loaded.
            assertNull(broken, tabStore.load())
        }
    }
}
