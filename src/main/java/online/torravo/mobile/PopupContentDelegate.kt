/*
 * Dismisses the bottom-sheet dialog when the page inside it asks to close its window.
 */
package online.torravo.mobile

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.mozilla.geckoview.GeckoSession

class PopupContentDelegate(private val dialog: BottomSheetDialog) : GeckoSession.ContentDelegate {
    override fun onCloseRequest(session: GeckoSession) = dialog.dismiss()
}
