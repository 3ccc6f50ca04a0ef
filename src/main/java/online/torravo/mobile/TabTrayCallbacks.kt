/*
 * Implements the tab tray's callbacks by forwarding each one to the BrowserActivity. The
 * properties are getters, so each read fetches the activity's current value rather than a stored
 * one.
 */
package online.torravo.mobile

class TabTrayCallbacks(private val activity: BrowserActivity) : TabTray.Callbacks {
    override val workspaces: List<Workspace> get() = activity.workspaces
    override val workspace: Workspace get() = activity.workspace
    override val current: Tab? get() = activity.current
    override fun tabsIn(ws: Workspace) = activity.tabsIn(ws)
    override fun select(tab: Tab) = activity.show(tab)
    override fun close(tab: Tab) = activity.closeTab(tab)
    /**
     * Closes every tab in the workspace in one call, using the same list the tray shows.
     */
    override fun closeAll(ws: Workspace) {
        activity.closeTabs(tabsIn(ws))
    }
    /**
     * Opens and selects the new tab, then focuses the address bar.
     */
    override fun newTab(private: Boolean) {
        activity.newTab(select = true, private = private)
        activity.focusUrl()
    }

    override fun switchWorkspace(ws: Workspace) = activity.switchWorkspace(ws)
    override fun createWorkspace(after: (Workspace) -> Unit) = activity.createWorkspace(after)
    override fun renameWorkspace(ws: Workspace, after: () -> Unit) = activity.renameWorkspace(ws, after)
    override fun deleteWorkspace(ws: Workspace, after: () -> Unit) = activity.deleteWorkspace(ws, after)
    override fun moveTab(tab: Tab, to: Workspace) = activity.moveTab(tab, to)
}
