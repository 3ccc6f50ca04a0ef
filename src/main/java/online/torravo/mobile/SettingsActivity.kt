/*
 * Shows the settings screen as rows added to `body`. `render()` builds the whole list from current
 * values on create and again after a search engine is picked. Switches persist their value in
 * `Settings`, and some also push it into `app.runtime.settings` so the running GeckoView runtime
 * picks it up without a restart. Destructive actions go through `confirm`, and clearing site data
 * is reported to the caller as an activity result carrying `EXTRA_CLEARED`.
 */
package online.torravo.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.mozilla.geckoview.StorageController

class SettingsActivity : Screen() {

    override val screenTitle: String = "Settings"

    /**
     * A getter rather than a stored field, so `app.settings` is fetched again on each use.
     */
    private val settings get() = app.settings

    /** Set once site data has been cleared; reported back as the activity result. */
    private var cleared = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    private fun render() {
        // Clears the previous rows so that re-rendering does not duplicate them.
        body.removeAllViews()

        // — Browsing —
        body.addView(Ui.header(this, "Browsing"))
        // `searchEngine` always returns an element of `ENGINES`, so the preselected index passed
        // to the dialog is never -1.
        body.addView(Ui.row(this, "Search engine", R.drawable.ic_search, detail = settings.searchEngine.name) {
            val engines = Settings.ENGINES
            MaterialAlertDialogBuilder(this)
                .setTitle("Search engine")
                .setSingleChoiceItems(engines.map(SearchEngine::name).toTypedArray(), engines.indexOf(settings.searchEngine)) { dialog, which ->
                    settings.searchEngineId = engines[which].id
                    dialog.dismiss()
                    // Rebuilds the screen so the row detail shows the newly chosen engine's name.
                    render()
                }
                .show()
        })
        body.addView(Ui.switchRow(this, "Address bar at the bottom", "Where a thumb reaches it", settings.toolbarAtBottom) { settings.toolbarAtBottom = it })
        body.addView(Ui.switchRow(this, "Desktop site for new tabs", null, settings.desktopByDefault) { settings.desktopByDefault = it })
        body.addView(Ui.switchRow(this, "Reopen tabs on start", "Private tabs never are", settings.restoreTabs) { settings.restoreTabs = it })
        // Storing the value in `Settings` keeps it for later launches, and setting it on the
        // runtime applies it to the current session.
        body.addView(Ui.switchRow(this, "Zoom on every site", "Even ones that try to stop pinch-zoom", settings.forceZoom) {
            settings.forceZoom = it
            app.runtime.settings.forceUserScalableEnabled = it
        })
        body.addView(Ui.switchRow(this, "JavaScript", "Applies to new tabs", settings.javascript) {
            settings.javascript = it
            app.runtime.settings.javaScriptEnabled = it
        })

        // — Privacy —
        body.addView(Ui.header(this, "Privacy"))
        body.addView(note("No telemetry, no crash reports, no accounts — nothing is sent anywhere. " +
            "Tracking protection and Global Privacy Control are always on, and uBlock Origin ships installed."))
        body.addView(Ui.row(this, "Clear history", R.drawable.ic_history) {
            confirm("Clear history?", "Every visited page is forgotten. Pinned sites stay.") {
                app.store.clearHistory()
                Toast.makeText(this, "History cleared", Toast.LENGTH_SHORT).show()
            }
        })
        body.addView(Ui.row(
            this, "Clear cookies and site data", R.drawable.ic_close, detail = "Signs you out everywhere",
        ) {
            confirm("Clear cookies and site data?", "Every site forgets you, and open tabs close.") {
                // Clearing runs asynchronously, and the toast appears only once it completes. The
                // result is set right away, without waiting for the clear to finish.
                app.runtime.storageController.clearData(StorageController.ClearFlags.ALL)
                    .accept { Toast.makeText(this, "Site data cleared", Toast.LENGTH_SHORT).show() }
                // The flag lets `render()` put the result back on any later rebuild.
                cleared = true
                setResult(RESULT_OK, Intent().putExtra(EXTRA_CLEARED, true))
            }
        })

        // — Advanced —
        body.addView(Ui.header(this, "Advanced"))
        body.addView(Ui.switchRow(this, "Remote debugging", "about:debugging over USB, for add-on work", settings.remoteDebugging) {
            settings.remoteDebugging = it
            app.runtime.settings.remoteDebuggingEnabled = it
        })

        // — About —
        body.addView(Ui.header(this, "About"))
        body.addView(Ui.row(this, "bork mobile ${BuildConfig.VERSION_NAME}", detail = "Gecko via GeckoView 158.0"))
        body.addView(note("bork is based on Floorp, which is based on Mozilla Firefox. It is not affiliated with, endorsed by, or connected to Mozilla, Ablaze or the Floorp project. MPL 2.0."))

        // Once site data has been cleared, each render sets the result again.
        if (cleared) setResult(RESULT_OK, Intent().putExtra(EXTRA_CLEARED, true))
    }

    /**
     * Runs `action` only when the positive "Clear" button is pressed. Cancel dismisses the dialog
     * without calling it.
     */
    private fun confirm(title: String, message: String, action: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Clear") { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /** Result extra: true when cookies and site data were cleared. */
        const val EXTRA_CLEARED = "cleared"
    }
}
