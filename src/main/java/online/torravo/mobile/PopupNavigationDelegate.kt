/*
 * When a page in the bottom-sheet dialog opens a new window, this dismisses the dialog and hands
 * Gecko a fresh session in a new tab that is not selected yet.
 */
package online.torravo.mobile

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

class PopupNavigationDelegate(private val dialog: BottomSheetDialog, private val activity: BrowserActivity) : GeckoSession.NavigationDelegate {
    override fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession> {
        dialog.dismiss()
        val tab = activity.newTab(select = false)
        // Attached to the tab before returning, so the tab already owns the session Gecko loads
        // into.
        val newSession = activity.newSession(tab).also { tab.session = it }
        tab.home = false
        tab.url = uri
        // Switch to the new tab on the main thread's next turn
        activity.main.post { activity.show(tab) }
        return GeckoResult.fromValue(newSession)
    }
}
