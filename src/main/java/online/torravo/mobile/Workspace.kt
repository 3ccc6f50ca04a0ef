package online.torravo.mobile

/**
 * A named group of tabs. lastTabId is the tab shown when the workspace is switched back to; TabStore
 * saves both with the tabs.
 */
class Workspace(val id: String, var name: String) {
    var lastTabId: String? = null
}
